/*
 * Holds one decoded point: its label and its position in decimal degrees.
 */
package com.ralnelin.app.data.importer.ov2

data class Ov2PoiRecord(
    val name: String,
    val latitude: Double,
    val longitude: Double
)
