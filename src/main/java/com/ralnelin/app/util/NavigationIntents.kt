package com.ralnelin.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object NavigationIntents {
    /**
     * Opens the coordinates in a navigation or map app through a geo: view intent. Returns false
     * when no app can take it.
     */
    fun openNavigation(context: Context, latitude: Double, longitude: Double): Boolean {
        val uri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude")
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
