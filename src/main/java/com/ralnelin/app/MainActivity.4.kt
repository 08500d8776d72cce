package com.ralnelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.repository.PoiRepository
import com.ralnelin.app.util.CoordinateParser

import kotlinx.coroutines.launch

// Loads an existing point of interest into editable state, lays out the form
// fields and the save button, and saves the result.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PoiEditorScreen(listId: Long, poiId: Long, repository: PoiRepository, onSaved: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(false) }
    var existing by remember { mutableStateOf<PoiEntity?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var coordinates by rememberSaveable { mutableStateOf("") }
    var alertDistanceText by rememberSaveable { mutableStateOf("") }
    var rearmDistanceText by rememberSaveable { mutableStateOf("") }

    // Keyed on poiId. Any id of 0 or below means a new POI and skips the lookup. The loaded flag
    // is set either way, so a missing record shows an empty form.
    LaunchedEffect(poiId) {
        if (poiId > 0L) {
            // If no record is found, existing stays null and saving inserts instead of updating.
            existing = repository.getById(poiId)
            existing?.let {
                name = it.name
                description = it.description ?: ""
                coordinates = "${it.latitude}, ${it.longitude}"
                alertDistanceText = it.alertDistanceM?.toString().orEmpty()
                rearmDistanceText = it.rearmDistanceM?.toString().orEmpty()
            }
        }
        loaded = true
    }
    // The form stays hidden until loading finishes, so the user never types into fields that the
    // loaded values would then overwrite.
    if (!loaded) return

    Scaffold(
        topBar = { TopAppBar(title = { Text(if (poiId > 0L) "Upravit POI" else "Nové POI") }, actions = { }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Název") })
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Popis") })
            OutlinedTextField(coordinates, { coordinates = it }, Modifier.fillMaxWidth(), label = { Text("Souřadnice lat,lon") })
            OutlinedTextField(
                alertDistanceText, { alertDistanceText = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                label = { Text("Vzdálenost pro alarm v metrech (100 = 100 m, prázdné = výchozí)") },
            )
            OutlinedTextField(
                rearmDistanceText, { rearmDistanceText = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                label = { Text("Znovuvystřelení po vzdálení v metrech (reálná vzdálenost, prázdné = výchozí)") },
            )
            Button({
                val parsed = CoordinateParser.parse(coordinates)
                // A blank name or unparseable coordinates only shows a toast and saves nothing.
                if (name.isBlank() || parsed == null) {
                    android.widget.Toast.makeText(context, "Zadejte nazev a platne souradnice.", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    val (lat, lon) = parsed
                    scope.launch {
                        // The fields hold digits only, so null means empty or too large for an Int
                        // (e.g. "3000000000"). Both are stored as null, the default.
                        val alertMeters = alertDistanceText.toIntOrNull()
                        val rearmMeters = rearmDistanceText.toIntOrNull()
                        val old = existing
                        // An edit keeps the old id, creation time and executionOrder. A new POI
                        // gets id 0 and the current time.
                        val p = PoiEntity(old?.id ?: 0L, listId, name.trim(), description.ifBlank { null }, lat, lon, old?.createdAtEpochMs ?: System.currentTimeMillis(), old?.executionOrder, alertMeters, rearmMeters)
                        if (old != null) repository.update(p) else repository.insert(p)
                        onSaved()
                    }
                }
            }, Modifier.fillMaxWidth()) { Text("Uložit") }
        }
    }
}
