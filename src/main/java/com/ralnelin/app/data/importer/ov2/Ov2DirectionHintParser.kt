package com.ralnelin.app.data.importer.ov2

import java.text.Normalizer
import java.util.Locale

object Ov2DirectionHintParser {

    private const val HEADING_TO_POI_TOLERANCE_DEGREES = 100

    /**
     * Checks run in a fixed order and the first match wins: "oba smery", then an explicit number,
     * then a cardinal word, then generic "smer" wording.
     */
    fun parse(label: String): DirectionHint {
        val normalized = normalize(label)

        if (normalized.isBlank()) {
            return DirectionHint(null, null)
        }

        // Labels for both directions return no hint before any number or cardinal word is read.
        if (normalized.contains("oba smery")) {
            return DirectionHint(
                directionDegrees = null,
                directionToleranceDegrees = null
            )
        }

        // The first run of 1–3 digits after "smer" or before a degree word counts, so "smer 45°"
        // gives 45 with tolerance 35, while a speed limit gives none; a value over 359 gives null.
        val explicitDegrees = extractDegrees(normalized)
        if (explicitDegrees != null) {
            return DirectionHint(
                directionDegrees = explicitDegrees,
                directionToleranceDegrees = 35
            )
        }

        // Matches whole cardinal words with their endings, not place names such as Jihlava;
        // "severozapad" hits sever first and gives 0.
        val cardinalDirection = extractCardinalDirection(normalized)
        if (cardinalDirection != null) {
            return DirectionHint(
                directionDegrees = cardinalDirection,
                directionToleranceDegrees = 45
            )
        }

        // Direction wording without a bearing keeps only the 100-degree tolerance.
        if (
            normalized.contains(" smer ") ||
            normalized.startsWith("smer ") ||
            normalized.contains(" do centra") ||
            normalized.contains(" z centra")
        ) {
            return DirectionHint(
                directionDegrees = null,
                directionToleranceDegrees = HEADING_TO_POI_TOLERANCE_DEGREES
            )
        }

        return DirectionHint(null, null)
    }

    // Strips diacritics, lowercases and collapses whitespace; the result is padded
    // with spaces so that word-start checks like " sever" also match the first word.
    private fun normalize(value: String): String {
        val withoutDiacritics = Normalizer
            .normalize(value, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")

        // For example, "Směr  Jih" becomes " smer jih ".
        return " " + withoutDiacritics
            .lowercase(Locale.ROOT)
            .replace("\\s+".toRegex(), " ")
            .trim() + " "
    }

    private fun extractDegrees(value: String): Int? {
        val regex = Regex("smer\\s*(\\d{1,3})|(\\d{1,3})\\s*(?:°|stupnu|stupen)")
        val match = regex.find(value) ?: return null

        val degrees = match.groupValues[1].ifEmpty { match.groupValues[2] }.toIntOrNull() ?: return null
        return degrees.takeIf { it in 0..359 }
    }

    private fun extractCardinalDirection(value: String): Int? {
        return when {
            value.contains(Regex(" sever(?:o(?:zapad|vychod))?(?:ni|ne|u|em)?\\b")) -> 0
            value.contains(Regex(" vychod(?:ni|ne|u|em)?\\b")) -> 90
            value.contains(Regex(" jih(?:o(?:zapad|vychod))?(?:ni|ne|u|em)?\\b")) -> 180
            value.contains(Regex(" zapad(?:ni|ne|u|em)?\\b")) -> 270
            else -> null
        }
    }
}
