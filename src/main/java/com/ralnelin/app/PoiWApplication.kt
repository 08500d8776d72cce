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
}
