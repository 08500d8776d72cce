package com.ralnelin.app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Locale

@Entity(tableName = "poi_lists")
data class PoiListEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val description: String? = null,
    val defaultAlertDistanceM: Int,
    val defaultRearmDistanceM: Int,
    val isEnabled: Boolean = true,
    @ColumnInfo(name = "isVisible")
    val isVisibleOnMap: Boolean = true,
    val isAlertEnabled: Boolean = true,
    val sourceFileName: String? = null,
    val lastImportedAt: Long? = null,
    val itemCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /** Sort key of the lists screen: the lowercased name, computed anew by every copy(). */
    var invKey: String = name.trim().lowercase(Locale.ROOT)
}
