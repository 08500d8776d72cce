/*
 * Renders a collapsible sound-test section: tapping the header row flips the caller-owned expanded
 * flag, and while it is true the section lists six entries, each with a button that plays a named
 * raw sound through PoiAlertNotifier next to a label and a distance hint. Keeping the flag in a
 * passed-in MutableState lets it persist across recompositions of this block.
 */
package com.ralnelin.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.BubbleSettingsSoundTest(
    soundTestExpanded: MutableState<Boolean>,
    context: Context
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The whole row is clickable, so a tap anywhere on the header toggles soundTestExpanded,
        // and that state write recomposes this block to show or hide the list.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { soundTestExpanded.value = !soundTestExpanded.value },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Test zvuků", fontWeight = FontWeight.SemiBold)
            Text(if (soundTestExpanded.value) "▲" else "▼")
        }
        if (soundTestExpanded.value) {
            Text("Ověřte zvuky před jízdou.", style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            // Each Triple is (sound name, label, distance hint); the first value is passed
            // unchanged to playRawSound.
            val soundEntries = listOf(
                Triple("radar_far", "Radar v dálce", "radar 500–1000 m"),
                Triple("radar_near", "Radar se blíží", "radar 200–500 m"),
                Triple("radar_critical", "Pozor, radar", "radar < 200 m"),
                Triple("poi_far", "Bod zájmu v dálce", "POI 500–1000 m"),
                Triple("poi_near", "Bod zájmu se blíží", "POI 50–500 m"),
                Triple("poi_here", "Jste u bodu zájmu", "POI < 50 m")
            )
            soundEntries.forEach { (soundName, label, hint) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sound plays only on tap, for example "radar_near" for the second entry.
                    IconButton(onClick = { PoiAlertNotifier.playRawSound(context, soundName) }) {
                        soundIconContent(label)
                    }
                    // weight(1f) gives the text column the width left after the button, so long
                    // hints wrap rather than widening the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                        Text(hint, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
