package com.ralnelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.repository.PoiListRepository
import com.ralnelin.app.data.repository.PoiRepository
import kotlinx.coroutines.launch

// Search screen: the search field, the filter checkboxes, the sort buttons,
// the result count and the lazy list of matching points.
@Composable
private fun SearchScreen(
    listId: Long,
    poiRepository: PoiRepository,
    listRepository: PoiListRepository,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Keyed on the context, so the icon is loaded from assets once and reloaded only when the
    // context changes.
    val compassIcon = remember(ctx) { loadCompassIconFromAssets(ctx) }

    // The query and the filter and sort choices use rememberSaveable, so they survive recreation.
    // The results and list names use remember, so after recreation they start empty until the next
    // search or emission.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<PoiEntity>>(emptyList()) }
    var listNames by remember { mutableStateOf<Map<Long, String>>(emptyMap()) }

    var onlyActiveLists by rememberSaveable { mutableStateOf(true) }
    var onlyActivePois by rememberSaveable { mutableStateOf(true) }
    var sortAscending by rememberSaveable { mutableStateOf(true) }

    // Collects for as long as this screen is in composition and is cancelled when it leaves. Each
    // emission replaces the whole id-to-name map.
    LaunchedEffect(Unit) {
        listRepository.observeAll().collect { lists ->
            listNames = lists.associate { it.id to it.name }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Hledani") },
                navigationIcon = { Button(onClick = onBack) { Text("Zpet") } },
                actions = {}
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Najit") }
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = onlyActiveLists, onCheckedChange = { onlyActiveLists = it })
                Text("Pouze aktivni seznamy")
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = onlyActivePois, onCheckedChange = { onlyActivePois = it })
                Text("Pouze aktivni POI")
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // These buttons only set the flag. The shown results are re-sorted when Hledat is
                // pressed again.
                Button(onClick = { sortAscending = true }) { Text("Nazev A-Z") }
                Button(onClick = { sortAscending = false }) { Text("Nazev Z-A") }
            }

            Button(
                onClick = {
                    scope.launch {
                        // The filters, query and sort direction are read when the button is
                        // clicked. Sorting compares lowercased names, and the sort is stable, so
                        // names that differ only in case keep the repository's order.
                        results = poiRepository.searchActivePois(
                            listId = listId,
                            onlyActiveLists = onlyActiveLists,
                            onlyActivePois = onlyActivePois,
                            query = query
                        ).let { items ->
                            if (sortAscending) items.sortedBy { it.name.lowercase() }
                            else items.sortedByDescending { it.name.lowercase() }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Hledat")
            }

            // This counts the last completed search, not the current query. It is 0 before any
            // search.
            Text("Nalezeno: ${results.size}", fontWeight = FontWeight.SemiBold)

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // No key is given, so rows are identified by their position in the list.
                items(results) { poi ->
                    Text(buildSearchResultText(poi, listNames), fontSize = UI_FONT_SIZE_SEARCH)
                    PoiActionsRow(poi, compassIcon, ctx, onOpenDetail, showOpenButton = true)
                    HorizontalDivider()
                }
            }
        }
    }
}
