/*
 * Turns typed latitude/longitude text into a pair of doubles, or null when it can't be read or
 * falls outside valid ranges.
 */
package com.ralnelin.app.util

object CoordinateParser {
    fun parse(raw: String): Pair<Double, Double>? {
        val clean = raw.trim()
        if (clean.isEmpty()) return null

        parseSimple(clean)?.let { return it }
        return null
    }

    // Ej: 40.416775, -3.703790 / -41.8781,2.7749 / 40.4167 -3.7037
    private fun parseSimple(raw: String): Pair<Double, Double>? {
        // Semicolons count as comma separators.
        val normalized = raw.replace(";", ",")
        val parts = normalized.split(",")
            .map { it.trim() }
            .filter(String::isNotBlank)

        val coords = when {
            parts.size == 2 -> parts
            // For example, "40,4167,-3,7037" splits into four parts, rejoined as "40.4167" and
            // "-3.7037", so commas work as decimal marks.
            parts.size == 4 -> listOf(
                "${parts[0]}.${parts[1]}",
                "${parts[2]}.${parts[3]}"
            )
            else -> raw.split(Regex("\\s+"))
                .map { it.trim() }
                .filter(String::isNotBlank)
                .takeIf { it.size == 2 }
                ?: return null
        }

        val lat = coords[0].replace(',', '.').toDoubleOrNull() ?: return null
        val lng = coords[1].replace(',', '.').toDoubleOrNull() ?: return null
        // Bounds are inclusive: latitude -90..90, longitude -180..180.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return lat to lng
    }
}
