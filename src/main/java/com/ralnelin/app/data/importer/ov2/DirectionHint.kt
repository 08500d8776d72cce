/*
 * Optional heading and tolerance in degrees; Ov2DirectionHintParser may set tolerance alone.
 */
package com.ralnelin.app.data.importer.ov2

data class DirectionHint(
    val directionDegrees: Int?,
    val directionToleranceDegrees: Int?
)
