package com.ralnelin.app

import androidx.compose.runtime.MutableState

// State accessors for the bubble settings screen: size, text scale and overlay flags.

private fun setBubbleSize(bubbleSize: MutableState<Pair<Int, Int>>, pair: Pair<Int, Int>) {
    // Assigns one new Pair so readers see width and height change together; the separate
    // bubbleWidth and bubbleHeight states are not updated here.
    bubbleSize.value = pair
}

private fun getBubbleWidth(bubbleWidth: MutableState<Int>) : Int {
    return bubbleWidth.value
}

/**
 * No range check, so zero or negative widths are stored as given.
 */
private fun setBubbleWidth(bubbleWidth: MutableState<Int>, width: Int) {
    bubbleWidth.value = width
}

private fun getBubbleHeight(bubbleHeight: MutableState<Int>) : Int {
    return bubbleHeight.value
}

private fun setBubbleHeight(bubbleHeight: MutableState<Int>, height: Int) {
    bubbleHeight.value = height
}

private fun getBubbleTextScaleValue(bubbleTextScaleValue: MutableState<Float>) : Float {
    return bubbleTextScaleValue.value
}

/**
 * Scale is stored unclamped, and each write triggers recomposition of readers of this state.
 */
private fun setBubbleTextScaleValue(bubbleTextScaleValue: MutableState<Float>, scale: Float) {
     bubbleTextScaleValue.value = scale
}

private fun getSoundTestExpanded(soundTestExpanded: MutableState<Boolean>) : Boolean {
    return soundTestExpanded.value
}

private fun setSoundTestExpanded(soundTestExpanded: MutableState<Boolean>, expanded: Boolean) {
    soundTestExpanded.value = expanded
}

private fun getSpeedOverlayEnabled(speedOverlayEnabled: MutableState<Boolean>) : Boolean {
    return speedOverlayEnabled.value
}

private fun setSpeedOverlayEnabled(speedOverlayEnabled: MutableState<Boolean>, enabled: Boolean) {
    speedOverlayEnabled.value = enabled
}
