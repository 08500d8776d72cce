/*
 * Room access to the poi_categories table: a name-sorted live stream of all categories, and a bulk
 * insert that skips rows whose key already exists.
 */
package com.ralnelin.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralnelin.app.data.entity.PoiCategoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PoiCategoryDao {

    @Query("SELECT * FROM poi_categories ORDER BY name")
    fun observeAll(): Flow<List<PoiCategoryEntity>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(items: List<PoiCategoryEntity>)
}
