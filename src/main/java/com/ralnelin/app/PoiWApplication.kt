package com.ralnelin.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PoiWApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // Runs seeding off the main thread. The lazy container is also first built here.
        CoroutineScope(Dispatchers.IO).launch {
            container.seedInitialDataFromAssets()
        }
    }

    companion object {
        /** Notification method that plays the bass melody; any other method only vibrates. */
        const val NOTIF_METHOD_BUZZER = "buzzer"
        /** Tone mode that sounds the notification tone with the nearby notification. */
        const val NOTIFICATION_TONE_NOTIFICATION = "notification"
    }
}
