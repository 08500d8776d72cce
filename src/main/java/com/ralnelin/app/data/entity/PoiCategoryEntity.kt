/*
 * Room row of poi_categories; an id of 0 lets SQLite assign the key on insert, and isSystem
 * defaults to true.
 */
package com.ralnelin.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "poi_categories")
data class PoiCategoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val name: String,
    val iconName: String,
    val defaultAlertDistanceM: Int,
    val defaultRearmDistanceM: Int,
    val isSystem: Boolean = true,
)
