package com.ralnelin.app

import android.location.Location
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralnelin.app.data.entity.PoiEntity

// Read and write helpers for the state delegates used by the POI detail screen.
internal fun readCurrentLocation(currentLocation: State<Location?>): Location? =
    currentLocation.value

internal fun readPoi(poi: MutableState<PoiEntity?>): PoiEntity? = poi.value

/**
 * Assigning value to a MutableState makes Compose recompose whatever read it; null is accepted
 * here.
 */
internal fun writePoi(poi: MutableState<PoiEntity?>, value: PoiEntity?) {
    poi.value = value
}

internal fun readListName(listName: MutableState<String?>): String? = listName.value

internal fun writeListName(listName: MutableState<String?>, value: String?) {
    listName.value = value
}

/**
 * Unlike the POI and list name states, this holds a non-null Boolean, so readers always get a
 * value.
 */
internal fun readAllowTestAlertForPoi(allowTestAlertForPoi: MutableState<Boolean>): Boolean =
    allowTestAlertForPoi.value

internal fun writeAllowTestAlertForPoi(allowTestAlertForPoi: MutableState<Boolean>, value: Boolean) {
    allowTestAlertForPoi.value = value
}
