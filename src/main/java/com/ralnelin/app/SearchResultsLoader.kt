/*
 * Runs a text search through PoiRepository with the current values of the shared query and filter
 * states, then writes the list into results. Each load call reads the states again, so it picks up
 * changes made after construction.
 */
package com.ralnelin.app

import androidx.compose.runtime.MutableState

import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.repository.PoiRepository

class SearchResultsLoader(
    private val poiRepository: PoiRepository,
    private val listId: Long,
    private val query: MutableState<String>,
    private val onlyActiveLists: MutableState<Boolean>,
    private val onlyActivePois: MutableState<Boolean>,
    private val sortAscending: MutableState<Boolean>,
    private val results: MutableState<List<PoiEntity>>
) {
    suspend fun load() {
        val loadedResults = poiRepository.searchByText(
            query.value,
            // Only filter by list for a positive id
            listId.takeIf { it > 0L },
            onlyActiveLists.value,
            onlyActivePois.value
        )
        // Ascending keeps the repository's own order. asReversed gives a reversed view of that
        // list rather than sorting by any field.
        val sortedResults = if (sortAscending.value) {
            loadedResults
        } else {
            loadedResults.asReversed()
        }
        results.value = sortedResults
    }
}
