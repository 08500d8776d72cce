package com.ralnelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnelin.app.data.entity.PoiListEntity
import com.ralnelin.app.data.repository.PoiListRepository
import kotlinx.coroutines.launch

/**
 * Edits the list with id listId when listId > 0 and creates a new one otherwise; onSaved runs
 * after a save or delete finishes.
 */
@Composable
private fun ListEditorScreen(
    repository: PoiListRepository,
    listId: Long,
    onSaved: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(false) }
    var existing by remember { mutableStateOf<PoiListEntity?>(null) }

    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // The distances are kept as text so a field can be empty. "500" and "2500" match the fallbacks
    // used when saving.
    var defaultAlert by rememberSaveable { mutableStateOf("500") }
    var defaultRearm by rememberSaveable { mutableStateOf("2500") }
    var isEnabled by rememberSaveable { mutableStateOf(true) }
    var isVisible by rememberSaveable { mutableStateOf(true) }

    LaunchedEffect(listId) {
        if (listId > 0) {
            // If no list comes back, existing stays null and Save inserts a new list instead of
            // updating.
            existing = repository.getById(listId)
            existing?.let {
                name = it.name
                description = it.description.orEmpty()
                defaultAlert = it.defaultAlertDistanceM.toString()
                defaultRearm = it.defaultRearmDistanceM.toString()
                isEnabled = it.isEnabled
                isVisible = it.isVisibleOnMap
            }
        }
        loaded = true
    }

    // Nothing is drawn until the load effect has filled the fields, so the form never shows the
    // defaults and then jumps to the stored values.
    if (!loaded) return

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (listId > 0) "Upravit seznam" else "Novy seznam")
                },
                actions = { }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Import details appear only for a stored list; a missing source file name shows as
            // "-".
            existing?.let { list ->
                Text(text = "Zdroj: ${list.sourceFileName ?: "-"}")
                Text(text = "Posledni import: ${formatTimestamp(list.lastImportedAt)}")
                Text(text = "Pocet POI: ${list.itemCount}")
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nazev") }
            )
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Popis") }
            )
            // Only digits are kept: "1a2" becomes "12". toIntOrNull can then fail only on an empty
            // field or a value above Int.MAX_VALUE, which falls back to 500 on save.
            OutlinedTextField(
                value = defaultAlert,
                onValueChange = { defaultAlert = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Vychozi spousteci vzdalenost (m)") }
            )
            // Filtered the same way as the alert field; an empty or overflowing value falls back
            // to 2500.
            OutlinedTextField(
                value = defaultRearm,
                onValueChange = { defaultRearm = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Vychozi rearm vzdalenost (m)") }
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isEnabled,
                    onCheckedChange = { isEnabled = it }
                )
                Text("Zapnout hlidani")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isVisible,
                    onCheckedChange = { isVisible = it }
                )
                Text("Zobrazit na mape")
            }

            // A blank name makes Save do nothing, with no message shown.
            Button(
                onClick = {
                    if (name.isBlank()) return@Button
                    val alert = defaultAlert.toIntOrNull() ?: 500
                    val rearm = defaultRearm.toIntOrNull() ?: 2500

                    coroutineScope.launch {
                        // existing is read when the coroutine runs, so a list loaded by then is
                        // updated rather than duplicated.
                        val current = existing
                        if (current == null) {
                            repository.upsertList(
                                PoiListEntity(
                                    name = name,
                                    description = description.takeIf { it.isNotBlank() },
                                    type = PoiListType.LOCAL,
                                    defaultAlertDistanceM = alert,
                                    defaultRearmDistanceM = rearm,
                                    isEnabled = isEnabled,
                                    isVisibleOnMap = isVisible
                                )
                            )
                        } else {
                            // copy keeps the id, type, source and import fields and sets only the
                            // edited ones plus updatedAt.
                            repository.upsertList(
                                current.copy(
                                    name = name,
                                    description = description.takeIf { it.isNotBlank() },
                                    defaultAlertDistanceM = alert,
                                    defaultRearmDistanceM = rearm,
                                    isEnabled = isEnabled,
                                    isVisibleOnMap = isVisible,
                                    updatedAt = System.currentTimeMillis()
                                )
                            )
                        }
                        // Runs only after upsertList returns, so the caller sees the stored state.
                        onSaved()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Ulozit")
            }

            // Delete is offered only for a stored list that was actually found.
            if (listId > 0 && existing != null) {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            repository.deleteList(existing!!)
                            onSaved()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Smazat")
                }
            }
        }
    }
}
