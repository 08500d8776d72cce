/*
 * Room queries for the pois table, grouped by listId: watch or read one list, write rows singly or
 * in bulk, count and clear per list, and rank text search results.
 */
package com.ralnelin.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.ralnelin.app.data.entity.PoiEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PoiDao {

    /**
     * Runs the same query as getAllByList, but the Flow re-emits a fresh list whenever the pois
     * table changes.
     */
    @Query("SELECT * FROM pois WHERE listId = :listId ORDER BY name")
    fun observeByList(listId: Long): Flow<List<PoiEntity>>

    @Query("SELECT * FROM pois WHERE listId = :listId ORDER BY name")
    suspend fun getAllByList(listId: Long): List<PoiEntity>

    @Query("SELECT * FROM pois")
    suspend fun getAll(): List<PoiEntity>

    @Query("SELECT * FROM pois WHERE id = :id")
    suspend fun getById(id: Long): PoiEntity?

    @Insert
    suspend fun insert(item: PoiEntity): Long

    /**
     * Returned row ids follow the order of items.
     */
    @Insert
    suspend fun insertAll(items: List<PoiEntity>): List<Long>

    @Update
    suspend fun update(item: PoiEntity)

    @Update
    suspend fun updateAll(items: List<PoiEntity>)

    @Delete
    suspend fun delete(item: PoiEntity)

    @Query("SELECT COUNT(*) FROM pois WHERE listId = :listId")
    suspend fun countByList(listId: Long): Int

    @Query("DELETE FROM pois WHERE listId = :listId")
    suspend fun deleteByList(listId: Long)

    /**
     * Textove hledani POI.
     *
     * @param query  uz escapovany vzor pro LIKE.
     * @param listId volitelne omezeni na jediny seznam (null = vsechny).
     * @param limit  maximalni pocet vysledku.
     */
    @Query(
        "SELECT * FROM pois " +
            "WHERE ((:listId IS NULL AND isVisible = 1) OR listId = :listId) " +
            "AND invFtsKeys LIKE :query ESCAPE '" + "\\" + "' " +
            "AND (:listId IS NULL OR :onlyActiveLists = 0 " +
            "     OR listId IN (SELECT id FROM poi_lists WHERE isVisible = 1)) " +
            "AND (:onlyActivePois = 0 OR isActive = 1) " +
            "ORDER BY (CASE listType WHEN 'empty' THEN 0 WHEN 'speed' THEN 1 ELSE 2 END) ASC, " +
            "(CASE poiType WHEN 'critical' THEN 0 WHEN 'pin' THEN 1 WHEN 'radar' THEN 2 WHEN 'mobile' THEN 3 ELSE 4 END) ASC, " +
            "name COLLATE NOCASE ASC, " +
            "id ASC " +
            "LIMIT :limit",
    )
    /**
     * With listId null, only POIs with isVisible = 1 match, from any list; with a listId, all its
     * POIs match and onlyActiveLists then requires that list to be visible. Example: a radar in a
     * 'speed' list ranks above a critical POI in another list type, because listType sorts first;
     * id breaks ties between equal names.
     */
    suspend fun searchByText(
        query: String,
        listId: Long?,
        onlyActiveLists: Boolean,
        onlyActivePois: Boolean,
        limit: Int = 200,
    ): List<PoiEntity>
}
