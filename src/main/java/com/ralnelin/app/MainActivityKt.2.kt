package com.ralnelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Info icon that opens a dialog listing the terms belonging to a screen; shows nothing if there are none.
@Composable
fun ScreenInfoIcon(screenKey: String) {
    val terms = screenInfoTermsFor(screenKey)
    // Returning before remember drops the open flag while the list is empty, so the dialog starts
    // closed again if terms reappear.
    if (terms.isEmpty()) return
    // remember keeps the flag across recompositions; a plain var would reset to false each time.
    var openInfo by remember { mutableStateOf(false) }
    IconButton(onClick = { openInfo = true }) {
        Icon(Icons.Default.Info, contentDescription = "Info")
    }
    if (openInfo) {
        AlertDialog(
            onDismissRequest = { openInfo = false },
            confirmButton = {
                TextButton(onClick = { openInfo = false }) { Text("OK") }
            },
            title = { Text("Terminologie") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each term adds two Texts, so the 8.dp spacing also separates title from
                    // description.
                    terms.forEach { term ->
                        Text(term.title, fontWeight = FontWeight.SemiBold)
                        Text(term.description)
                    }
                }
            }
        )
    }
}
