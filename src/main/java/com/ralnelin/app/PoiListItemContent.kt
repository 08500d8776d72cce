/*
 * Renders one point of interest as a padded card: its name, its coordinates and a row of action
 * buttons. Each button's click handler comes from a small top-level factory and is wrapped in
 * `remember`, so recompositions reuse the handler until its inputs change. Navigation launches an
 * external intent, view and edit hand the POI id to caller callbacks, and the optional test-alert
 * button runs `triggerTestAlert` in the supplied coroutine scope.
 */
package com.ralnelin.app

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.util.NavigationIntents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content for one POI in the main list.
 */
internal class PoiListItemContent(
    private val poi: PoiEntity,
    private val compassIcon: ImageBitmap?,
    private val context: Context,
    private val onViewPoi: (Long) -> Unit,
    private val onEditPoi: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val currentLocation: State<Location?>,
    private val allowTestAlertForList: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Takes the card's ColumnScope as its argument; the given scope goes unused and an inner padded
     * Column lays out the card.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(8.dp)) {
            Text(
                text = poi.name,
                style = MaterialTheme.typography.titleSmall,
            )
            // Coordinates are joined by a comma using their default string form, so latitude 50.0
            // and longitude 14.5 read "50.0, 14.5".
            Text(
                text = "${poi.latitude}, ${poi.longitude}",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on context and poi, so the same lambda survives recomposition; a different
                // poi builds a new handler bound to its coordinates.
                QuickNavigateButton(
                    compassIcon,
                    remember(context, poi) { quickNavigateAction(context, poi) },
                )
                TextButton(onClick = remember(onViewPoi, poi) { viewPoiAction(onViewPoi, poi) }) {
                    Text(stringResource(R.string.btn_view))
                }
                TextButton(onClick = remember(onEditPoi, poi) { editPoiAction(onEditPoi, poi) }) {
                    Text(stringResource(R.string.menu_edit))
                }
                // Reading the state's value during composition subscribes the card, so toggling
                // the flag adds or removes this button on the next recomposition.
                if (allowTestAlertForList.value) {
                    TextButton(
                        onClick = remember(scope, context, poi, currentLocation) {
                            testAlertAction(
                                scope,
                                context,
                                poi,
                                currentLocation,
                            )
                        },
                    ) {
                        Text(stringResource(R.string.btn_test_alert))
                    }
                }
            }
        }
    }
}

// Click handlers of the card's buttons.

private fun quickNavigateAction(context: Context, poi: PoiEntity): () -> Unit = {
    if (!NavigationIntents.openNavigation(context, poi.latitude, poi.longitude)) {
        // Reached only when `openNavigation` reports false, and the user then gets a short toast
        // instead of a silent failure.
        Toast.makeText(context, "Nepodarilo se otevrit navigaci.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The view and edit handlers pass only the POI id, leaving lookup and navigation to the callbacks
 * supplied by the caller.
 */
private fun viewPoiAction(onViewPoi: (Long) -> Unit, poi: PoiEntity): () -> Unit = { onViewPoi(poi.id) }

private fun editPoiAction(onEditPoi: (Long) -> Unit, poi: PoiEntity): () -> Unit = { onEditPoi(poi.id) }

// The location is read when the button is clicked, not when the handler is built.
private fun testAlertAction(
    scope: CoroutineScope,
    context: Context,
    poi: PoiEntity,
    currentLocation: State<Location?>,
): () -> Unit = {
    scope.launch { triggerTestAlert(context, poi, currentLocation.value) }
}
