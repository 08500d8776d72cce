package com.ralnelin.app

import android.content.Context
import android.location.Location
import com.ralnelin.app.data.entity.PoiEntity

private fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    return PoiAlertNotifier.distanceInMeters(lat1, lon1, lat2, lon2)
}

/**
 * Suspending wrapper, so callers need a coroutine; the alert logic stays in PoiAlertNotifier.
 */
private suspend fun triggerTestAlert(context: Context, poi: PoiEntity, currentLocation: Location) {
    PoiAlertNotifier.showTestAlert(context, poi, currentLocation)
}
