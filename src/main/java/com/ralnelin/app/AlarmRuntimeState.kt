package com.ralnelin.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The severity below which running alarms may be switched off from the bubble; 0 allows any. */
data class AlarmRuntimeStatus(val disableAlarmsSeverity: Int = 0)

/** The app-wide state of running alarms that the bubble shows. */
class AlarmRuntimeState {
    val status: StateFlow<AlarmRuntimeStatus> = MutableStateFlow(AlarmRuntimeStatus())
}
