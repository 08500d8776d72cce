/*
 * Wraps PoiListDao to create, read, update and delete POI lists, stamping timestamps from the
 * system clock. It also uses PoiDao to count a list's points and store that count on the list row.
 * The stored count stays current only if refreshItemCount is called after the points change.
 */
package com.ralnelin.app.data.repository

import com.ralnelin.app.data.dao.PoiDao
import com.ralnelin.app.data.dao.PoiListDao
import com.ralnelin.app.data.entity.PoiListEntity
import kotlinx.coroutines.flow.Flow

class PoiListRepository(
    private val poiListDao: PoiListDao,
    private val poiDao: PoiDao
) {
    fun observeAll(): Flow<List<PoiListEntity>> = poiListDao.observeAll()

    suspend fun getById(id: Long): PoiListEntity? = poiListDao.getById(id)

    suspend fun create(
        name: String,
        description: String?,
        defaultAlertDistanceM: Int,
        defaultRearmDistanceM: Int,
        enabled: Boolean,
        visibleOnMap: Boolean
    ): Long {
        // One timestamp fills both createdAt and updatedAt, so a new list starts with equal
        // values. The method returns the id that insert gives back.
        val now = System.currentTimeMillis()
        return poiListDao.insert(
            PoiListEntity(
                name = name,
                description = description,
                defaultAlertDistanceM = defaultAlertDistanceM,
                defaultRearmDistanceM = defaultRearmDistanceM,
                isEnabled = enabled,
                isVisibleOnMap = visibleOnMap,
                createdAt = now,
                updatedAt = now
            )
        )
    }

    suspend fun update(
        list: PoiListEntity,
        name: String,
        description: String?,
        defaultAlertDistanceM: Int,
        defaultRearmDistanceM: Int,
        enabled: Boolean,
        visibleOnMap: Boolean
    ) {
        // Copying the given entity keeps its id and createdAt, replacing only the edited fields
        // and updatedAt.
        poiListDao.update(
            list.copy(
                name = name,
                description = description,
                defaultAlertDistanceM = defaultAlertDistanceM,
                defaultRearmDistanceM = defaultRearmDistanceM,
                isEnabled = enabled,
                isVisibleOnMap = visibleOnMap,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun delete(list: PoiListEntity) {
        poiListDao.delete(list)
    }

    /**
     * The count is taken from PoiDao and written with a fresh update time. Nothing here runs this
     * automatically.
     */
    suspend fun refreshItemCount(listId: Long) {
        val count = poiDao.countByList(listId)
        poiListDao.updateItemCount(listId, count, System.currentTimeMillis())
    }
}
