/*
 * Holds one import's settings: target list id, source file name, duplicate mode and optional
 * creation name.
 */
package com.ralnelin.app.data.importer.ov2

/**
 * Distance defaults are 900 alert and 2500 rearm; enableList and visibleOnMap default true.
 */
data class Ov2ImportOptions(
    val listId: Long,
    val sourceFileName: String?,
    val duplicateMode: DuplicateMode,
    val listNameForCreate: String? = null,
    val defaultAlertDistanceM: Int = 900,
    val defaultRearmDistanceM: Int = 2500,
    val enableList: Boolean = true,
    val visibleOnMap: Boolean = true
)
