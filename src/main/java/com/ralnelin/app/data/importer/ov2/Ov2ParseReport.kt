/*
 * Tallies a parse run; counts start at zero, unsupported types empty.
 */
package com.ralnelin.app.data.importer.ov2

data class Ov2ParseReport(
    val processed: Int = 0,
    val valid: Int = 0,
    val skipped: Int = 0,
    val errors: Int = 0,
    val unsupportedTypes: Set<Int> = emptySet()
)
