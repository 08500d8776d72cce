/*
 * Wraps the POI and list DAOs so that each POI insert or delete is followed by a recount of that
 * list's POIs, which is stored on the list. Reads pass straight through to PoiDao. Text search
 * trims, lowercases and escapes the query before building a contains pattern.
 */
package com.ralnelin.app.data.repository

import com.ralnelin.app.data.dao.PoiDao
import com.ralnelin.app.data.dao.PoiListDao
import com.ralnelin.app.data.entity.PoiEntity
import java.util.Locale
import kotlinx.coroutines.flow.Flow

class PoiRepository(
    private val poiDao: PoiDao,
    private val poiListDao: PoiListDao
) {
    fun observeByList(listId: Long): Flow<List<PoiEntity>> = poiDao.observeByList(listId)

    suspend fun getById(id: Long): PoiEntity? = poiDao.getById(id)

    suspend fun getAll(): List<PoiEntity> = poiDao.getAll()

    suspend fun create(
        listId: Long,
        name: String,
        description: String?,
        latitude: Double,
        longitude: Double,
        alertDistanceM: Int?,
        rearmDistanceM: Int?
    ): Long {
        // One timestamp is used for both createdAt and updatedAt, so a new row starts with them
        // equal.
        val now = System.currentTimeMillis()
        val id = poiDao.insert(
            PoiEntity(
                listId = listId,
                name = name,
                description = description,
                latitude = latitude,
                longitude = longitude,
                alertDistanceM = alertDistanceM,
                rearmDistanceM = rearmDistanceM,
                createdAt = now,
                updatedAt = now
            )
        )
        // The recount runs after the insert so the stored count includes the new row; the id
        // returned is the one from insert.
        syncCount(listId)
        return id
    }

    suspend fun update(
        poi: PoiEntity,
        name: String,
        description: String?,
        latitude: Double,
        longitude: Double,
        alertDistanceM: Int?,
        rearmDistanceM: Int?
    ) {
        // copy keeps id, listId and createdAt from poi, so the list's POI count cannot change and
        // no resync is done here.
        poiDao.update(
            poi.copy(
                name = name,
                description = description,
                latitude = latitude,
                longitude = longitude,
                alertDistanceM = alertDistanceM,
                rearmDistanceM = rearmDistanceM,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun delete(poi: PoiEntity) {
        poiDao.delete(poi)
        // The list to recount comes from the passed entity's listId, not from the database.
        syncCount(poi.listId)
    }

    /**
     * Busca textual en POIs (siempre o solo de activos según flags), opcionalmente en una lista.
     */
    suspend fun searchByText(
        query: String,
        listId: Long? = null,
        onlyActiveLists: Boolean = false,
        onlyActivePois: Boolean = false
    ): List<PoiEntity> {
        val normalizedQuery = query.trim()
        // A whitespace-only query returns an empty list without calling the DAO.
        if (normalizedQuery.isBlank()) return emptyList()
        // The DAO matches the lowercased invFtsKeys with LIKE, backslash escaping, so %, _ and \
        // typed by the user match literally.
        val escaped = normalizedQuery.lowercase(Locale.ROOT)
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")
        // For example, "50%_Off" becomes "%50\%\_off%", matching that text anywhere in the keys.
        return poiDao.searchByText(
            query = "%$escaped%",
            listId = listId,
            onlyActiveLists = onlyActiveLists,
            onlyActivePois = onlyActivePois
        )
    }

    /**
     * Counts rows in the table instead of adjusting by one, and stamps the list with the current
     * time.
     */
    private suspend fun syncCount(listId: Long) {
        val count = poiDao.countByList(listId)
        poiListDao.updateItemCount(listId, count, System.currentTimeMillis())
    }
}
