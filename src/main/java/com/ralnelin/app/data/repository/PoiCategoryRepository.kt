/*
 * Exposes all categories as a Flow by passing straight through to PoiCategoryDao.
 */
package com.ralnelin.app.data.repository

import com.ralnelin.app.data.dao.PoiCategoryDao
import com.ralnelin.app.data.entity.PoiCategoryEntity
import kotlinx.coroutines.flow.Flow

class PoiCategoryRepository(
    private val dao: PoiCategoryDao
) {
    fun observeAll(): Flow<List<PoiCategoryEntity>> = dao.observeAll()
}
