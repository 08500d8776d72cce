package com.ralnelin.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Locale

/**
 * The first ten parameters are in the order in which PoiEditorScreen builds a POI positionally.
 */
@Entity(tableName = "pois")
data class PoiEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val listId: Long,
    val name: String,
    val description: String? = null,
    val latitude: Double,
    val longitude: Double,
    val createdAt: Long,
    val executionOrder: Int? = null,
    val alertDistanceM: Int? = null,
    val rearmDistanceM: Int? = null,
    val updatedAt: Long = createdAt,
    val address: String? = null,
    val city: String? = null,
    val speedLimit: Int? = null,
    val directionDegrees: Int? = null,
    val directionToleranceDegrees: Int? = null,
    val isActive: Boolean = true,
    val isAlertEnabled: Boolean = true,
    val isVisible: Boolean = true,
    val listType: String? = null,
    val poiType: String? = null,
) {
    /**
     * Lowercased name, description, address and city that PoiDao.searchByText matches against.
     * Declared in the body, so every constructor call and every copy() computes it anew.
     */
    var invFtsKeys: String = listOfNotNull(name, description, address, city)
        .joinToString("\n")
        .lowercase(Locale.ROOT)
}
