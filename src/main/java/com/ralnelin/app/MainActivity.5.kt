package com.ralnelin.app

import androidx.compose.runtime.MutableState
import com.ralnelin.app.data.entity.PoiEntity

// Helper functions that read and write the MutableState values used by the POI editor screen.

private fun readLoaded(loaded: MutableState<Boolean>) = loaded.value
/**
 * Assigning value goes through the Compose snapshot system, so composables that read this state
 * recompose after each write.
 */
private fun writeLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }

private fun readExisting(existing: MutableState<PoiEntity?>) = existing.value
/**
 * Passing null clears the stored entity.
 */
private fun writeExisting(existing: MutableState<PoiEntity?>, entity: PoiEntity?) { existing.value = entity }

private fun readName(name: MutableState<String>) = name.value
private fun writeName(name: MutableState<String>, value: String) { name.value = value }

private fun readDescription(description: MutableState<String>) = description.value
private fun writeDescription(description: MutableState<String>, value: String) { description.value = value }

private fun readCoordinates(coordinates: MutableState<String>) = coordinates.value
/**
 * Kept as raw text, so any string is accepted here, including blank or malformed coordinates.
 */
private fun writeCoordinates(coordinates: MutableState<String>, value: String) { coordinates.value = value }

private fun readAlertDistance(alertDistance: MutableState<String>) = alertDistance.value
/**
 * Also raw text; no numeric check happens in this setter.
 */
private fun writeAlertDistance(alertDistance: MutableState<String>, value: String) { alertDistance.value = value }

private fun readRearmDistance(rearmDistance: MutableState<String>) = rearmDistance.value
private fun writeRearmDistance(rearmDistance: MutableState<String>, value: String) { rearmDistance.value = value }
