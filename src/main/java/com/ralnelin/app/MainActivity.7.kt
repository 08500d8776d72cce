package com.ralnelin.app

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralnelin.app.data.entity.PoiEntity

@SuppressLint("MissingPermission")
@Composable
fun LocationMonitorScreen() {
    val isMonitoring by LocationMonitorService.isMonitoring
    val isMoving by LocationMonitorService.isMoving
    val status by LocationMonitorService.currentStatus
    val currentLocation by LocationMonitorService.currentLocation
    val allLists by LocationMonitorService.allLists
    // Read once on first composition; later changes reach this state only through the listener
    // below.
    var floatingBubbleEnabled by remember { mutableStateOf(BubbleService.isEnabled()) }
    var nearestPois by remember { mutableStateOf<List<PoiEntity>>(emptyList()) }
    var nearestTestPoi by remember { mutableStateOf<PoiEntity?>(null) }

    // Keep the local toggle in sync with the bubble service while this screen is shown
    DisposableEffect(Unit) {
        // Held in a val so onDispose removes the same instance that was added; a fresh lambda
        // would not match, and the listener would stay registered.
        val callback: (Boolean) -> Unit = { enabled ->
            floatingBubbleEnabled = enabled
        }
        BubbleService.addEnabledChangeListener(callback)
        onDispose {
            BubbleService.removeEnabledChangeListener(callback)
        }
    }

}
