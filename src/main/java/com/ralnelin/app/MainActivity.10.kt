package com.ralnelin.app

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.repository.PoiListRepository
import com.ralnelin.app.data.repository.PoiRepository
import com.ralnelin.app.util.NavigationIntents
import kotlinx.coroutines.launch

// Loads a point of interest and its list, then shows its details with
// navigation and test alert buttons.
@Composable
private fun PoiDetailScreen(
    poiId: Long,
    poiRepository: PoiRepository,
    listRepository: PoiListRepository,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not PoiWApplication.
    val app = context.applicationContext as PoiWApplication
    val locationMonitorManager = remember { app.container.locationMonitorManager }
    // Stays null until the location flow first emits, so the test alert can receive a null
    // location.
    val currentLocation by locationMonitorManager.currentLocation.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    val poi = remember { mutableStateOf<PoiEntity?>(null) }
    val listName = remember { mutableStateOf("-") }
    val allowTestAlertForPoi = remember { mutableStateOf(false) }

    // Keyed on poiId, so the load restarts when the id changes. Until it finishes, poi is null and
    // the not-found text is shown.
    LaunchedEffect(poiId) {
        poi.value = poiRepository.getById(poiId)
        // poi is assigned before this check, so a missing POI stays null and keeps listName "-"
        // and the test alert off.
        val item = poi.value ?: return@LaunchedEffect
        val list = listRepository.getById(item.listId)
        listName.value = list?.name ?: "-"
        // The test alert is offered only when the list's source file passes isTestSourceFile. A
        // missing list passes null.
        allowTestAlertForPoi.value = isTestSourceFile(list?.sourceFileName)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detail POI") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Zpet") } }
            )
        }
    ) { padding ->
        val item = poi.value
        if (item == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
            ) {
                Text("POI nenalezeno")
            }
            // Skips the detail column so that fields of a null item are never read.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(item.name, style = MaterialTheme.typography.headlineSmall)
            Text("Seznam: ${listName.value}")
            Text("Kategorie: Ostatni")
            Text("Souradnice: ${item.latitude}, ${item.longitude}")
            Text("Adresa: ${item.address ?: "-"}")
            Text("Vzdalenost: -")
            Text("Smer: -")
            Text("Rychlostni limit: ${item.speedLimit?.toString() ?: "-"}")
            Text("Hlidani: ${if (item.isAlertEnabled) "zapnuto" else "vypnuto"}")
            Text("Vzdalenost upozorneni: ${item.alertDistanceM ?: "-"}")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With weight(1f) on both buttons, they share the row equally. Alone, this one
                // takes the full width.
                Button(
                    onClick = {
                        val opened = NavigationIntents.openNavigation(context, item.latitude, item.longitude)
                        if (!opened) {
                            // openNavigation returned false, so no navigation was opened.
                            Toast.makeText(context, "Nepodarilo se otevrit navigaci.", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("Navigovat") }

                if (allowTestAlertForPoi.value) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Passes the location held at click time, which may be null if no
                                // fix has arrived yet.
                                triggerTestAlertForPoi(
                                    context = context,
                                    poi = item,
                                    currentLocation = currentLocation
                                )
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("Testovaci alert") }
                }
            }
        }
    }
}
