package com.ralnelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.entity.PoiListEntity
import java.text.DateFormat

@Composable
private fun ListEditorScreen(viewModel: MainViewModel, listId: Long) {
    var loaded by remember { mutableStateOf(false) }
    var existing by remember { mutableStateOf<PoiListEntity?>(null) }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Distances are kept as text so partial or empty input can stay in the field. They are parsed
    // only on save.
    var alertDistance by remember { mutableStateOf("80") }
    var rearmDistance by remember { mutableStateOf("120") }
    var enabled by remember { mutableStateOf(false) }
    var visibleOnMap by remember { mutableStateOf(false) }
    // load existing list if editing
    LaunchedEffect(listId) {
        // -1 marks a new list, so there is nothing to load.
        if (listId != -1L) {
            viewModel.openList(listId) { existing = it }
        }
    }
    // Read into a local val so the delegated state can be smart-cast to non-null.
    val current = existing
    // Copy the loaded list into the fields once. The loaded flag stops later recompositions from
    // overwriting what the user has typed.
    if (current != null && !loaded) {
        name = current.name
        description = current.description ?: ""
        alertDistance = current.alertDistanceMeters.toString()
        rearmDistance = current.rearmDistanceMeters.toString()
        enabled = current.enabled
        visibleOnMap = current.visibleOnMap
        loaded = true
    }
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(if (listId == -1L) "New List" else "Edit List", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") })
        OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Description") })
        OutlinedTextField(value = alertDistance, onValueChange = { alertDistance = it }, label = { Text("Alert Distance (meters)") })
        OutlinedTextField(value = rearmDistance, onValueChange = { rearmDistance = it }, label = { Text("Rearm Distance (meters)") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = enabled, onCheckedChange = { enabled = it })
            Text("Enabled")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = visibleOnMap, onCheckedChange = { visibleOnMap = it })
            Text("Visible on map")
        }
        Row {
            // A listId of -1 means a new list and is saved with id 0. Blank or non-numeric
            // distances are saved as 50 and 75, not the 80 and 120 prefilled here.
            Button(onClick = {
                val id = if (listId == -1L) 0L else listId
                viewModel.saveList(id, name, description, alertDistance.toIntOrNull() ?: 50, rearmDistance.toIntOrNull() ?: 75, enabled, visibleOnMap) { newId ->
                    // After save, navigate to the edited/created list detail and set edit list
                    viewModel.openList(newId) { }
                    viewModel.setEditListId(listId)
                    viewModel.setCurrentTab(Tab.ListDetail)
                }
            }, modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text("Save")
            }
            OutlinedButton(onClick = {
                // Cancel edits: discard any in-progress changes and return to the Lists screen
                try { viewModel.clearEditUiState() } catch (_: Throwable) {}
                viewModel.setEditListId(-1L)
                viewModel.setCurrentTab(Tab.Lists)
            }, modifier = Modifier.weight(1f)) {
                Text("Cancel")
            }
        }
    }
}

private fun formatTimestamp(ts: Long?): String {
    // A missing timestamp shows as "-".
    if (ts == null) return "-"
    // Medium date with short time in the default locale. The Long is read as epoch milliseconds.
    val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    return fmt.format(ts)
}
