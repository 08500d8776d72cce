package com.ralnelin.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether an audio alert (the bass melody) is running anywhere in the app. */
class GlobalAudioAlertRepository {
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning

    fun markStarted() {
        _isRunning.value = true
    }

    fun markStopped() {
        _isRunning.value = false
    }
}
