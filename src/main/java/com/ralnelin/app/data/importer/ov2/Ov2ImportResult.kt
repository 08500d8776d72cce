/*
 * Counts from one import run, with target list id and unsupported type codes.
 */
package com.ralnelin.app.data.importer.ov2

data class Ov2ImportResult(
    val targetListId: Long,
    val processed: Int,
    val imported: Int,
    val updated: Int,
    val skipped: Int,
    val errors: Int,
    val unsupportedTypes: Set<Int>
)
