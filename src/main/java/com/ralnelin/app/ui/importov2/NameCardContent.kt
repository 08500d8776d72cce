/*
 * Renders a target-list chooser inside the caller's column. Two buttons set createNewList, and
 * that flag picks which branch is drawn: a picker over existing lists or a text field for a new
 * list's name.
 */
package com.ralnelin.app.ui.importov2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralnelin.app.data.entity.PoiListEntity

/**
 * The caller owns all four states; this only reads lists and writes the other three.
 */
@Composable
internal fun ColumnScope.NameCardContent(
    createNewList: MutableState<Boolean>,
    newListName: MutableState<String>,
    lists: MutableState<List<PoiListEntity>>,
    selectedListId: MutableState<Long?>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Krok 2 - Cilovy seznam")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each button takes weight 1f, so the two split the row's width evenly.
            Button(
                onClick = { createNewList.value = true },
                modifier = Modifier.weight(1f)
            ) { Text("Novy seznam") }
            Button(
                onClick = { createNewList.value = false },
                modifier = Modifier.weight(1f)
            ) { Text("Existujici seznam") }
        }
        // Switching modes clears neither newListName nor selectedListId, so both keep their values
        // across toggles.
        if (!createNewList.value) {
            // The label searches the whole list, not just the ten shown. It falls back to "-" when
            // the id is null or matches nothing, e.g. id 7 when the lists hold only ids 1 and 2.
            val selectedName = lists.value.firstOrNull { it.id == selectedListId.value }?.name ?: "-"
            Text("Vybrany seznam: $selectedName")
            // Only the first ten lists are offered for selection. The height is bounded because the
            // screen scrolls.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // No key is given, so rows are tracked by position. Tapping a row only stores its
                // id, and the label above is the only visible sign of the selection.
                items(lists.value.take(10)) { list ->
                    Text(list.name, modifier = Modifier.fillMaxWidth().clickable { selectedListId.value = list.id })
                }
            }
        } else {
            // Each keystroke is stored as typed, with no trimming or emptiness check here.
            OutlinedTextField(
                value = newListName.value,
                onValueChange = { newListName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nazev noveho seznamu") }
            )
        }
    }
}
