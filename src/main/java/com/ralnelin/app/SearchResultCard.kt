/*
 * Renders one point-of-interest search result inside a parent column as a padded block: the name
 * in semibold, then list name, address and city, each shown as "-" when missing. Below them sits a
 * row with a quick navigation button and a detail button. Navigation opens with the POI
 * coordinates through NavigationIntents. The detail button only passes the POI id back through
 * onOpenDetail.
 */
package com.ralnelin.app

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.util.NavigationIntents

@Composable
internal fun ColumnScope.SearchResultCard(
    poi: PoiEntity,
    listNames: MutableState<Map<Long, String>>,
    compassIcon: ImageBitmap?,
    context: Context,
    onOpenDetail: (Long) -> Unit
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(poi.name, fontWeight = FontWeight.SemiBold)
        // The list name is looked up by poi.listId in the shared map; reading .value during
        // composition redraws the card when the map is replaced, and an id missing from the map
        // shows "-".
        Text("Seznam: ${listNames.value[poi.listId] ?: "-"}")
        Text("Adresa: ${poi.address ?: "-"}")
        Text("Mesto: ${poi.city ?: "-"}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            QuickNavigateButton(
                compassIcon,
                {
                    val opened = NavigationIntents.openNavigation(context, poi.latitude, poi.longitude)
                    // openNavigation reports success as a Boolean, so a false result shows a short
                    // toast instead of the tap doing nothing.
                    if (!opened) {
                        Toast.makeText(context, "Nepodarilo se otevrit navigaci.", Toast.LENGTH_SHORT).show()
                    }
                }
            )
            TextButton(onClick = { onOpenDetail(poi.id) }) {
                Text("Detail")
            }
        }
    }
}
