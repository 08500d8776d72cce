package com.ralnelin.app

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Holds the one pending auto-off of the bass melody: when it runs, the melody stops, is marked
 * stopped and the POI's bubble alarm is cleared.
 */
object AudioAlertScheduler {
    private val handler = Handler(Looper.getMainLooper())
    private var pendingStop: Runnable? = null

    /** Replaces any stop already pending. */
    fun scheduleStop(context: Context, poiId: Long, delayMs: Long) {
        cancelStop(context)
        val appContext = context.applicationContext
        val stop = Runnable {
            pendingStop = null
            AudioAlertController.stop(appContext)
            (appContext as PoiWApplication).container.globalAudioAlertRepository.markStopped()
            PoiFloatingBubbleOverlay.clearAlarm(appContext, poiId)
        }
        pendingStop = stop
        handler.postDelayed(stop, delayMs)
    }

    fun cancelStop(context: Context) {
        pendingStop?.let(handler::removeCallbacks)
        pendingStop = null
    }
}
