/*
 * Room access to poi_lists: a live stream of lists with visible ones first, then ordered by invKey
 * and id, plus key-based reads and writes and two partial updates.
 */
package com.ralnelin.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.ralnelin.app.data.entity.PoiListEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PoiListDao {

    /**
     * The final id ASC keeps the order stable when invKey values tie.
     */
    @Query("SELECT * FROM poi_lists ORDER BY isVisible DESC, invKey ASC, id ASC")
    fun observeAll(): Flow<List<PoiListEntity>>

    @Query("SELECT * FROM poi_lists WHERE id = :id")
    suspend fun getById(id: Long): PoiListEntity?

    @Insert
    suspend fun insert(item: PoiListEntity): Long

    @Update
    suspend fun update(item: PoiListEntity)

    @Delete
    suspend fun delete(item: PoiListEntity)

    /**
     * Stores the given count as passed, without counting pois here, and overwrites updatedAt too.
     */
    @Query("UPDATE poi_lists SET itemCount = :count, updatedAt = :updatedAt WHERE id = :listId")
    suspend fun updateItemCount(listId: Long, count: Int, updatedAt: Long)

    /** Zapise jen udaje o poslednim importu seznamu. */
    @Query("UPDATE poi_lists SET sourceFileName = :sourceFileName, lastImportedAt = :lastImportedAt, updatedAt = :updatedAt WHERE id = :listId")
    suspend fun markImported(listId: Long, sourceFileName: String?, lastImportedAt: Long, updatedAt: Long)
}
