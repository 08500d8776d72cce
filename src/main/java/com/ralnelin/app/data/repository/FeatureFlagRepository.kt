package com.ralnelin.app.data.repository

import android.content.Context
import com.ralnelin.app.data.entity.PoiEntity

/** How one POI overrides the default alert: its method and an optional auto-off of the sound. */
data class PoiNotificationOverride(
    val notificationMethod: String,
    val autoOffEnabled: Boolean,
    val autoOffMinutes: Int
)

/**
 * Per-POI notification overrides, stored in the app's SharedPreferences under the POI's id.
 */
class FeatureFlagRepository(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Null when no method is stored for the POI, so the caller's default applies. */
    fun getForPoi(poi: PoiEntity): PoiNotificationOverride? {
        val method = prefs.getString("poi_${poi.id}_method", null) ?: return null
        return PoiNotificationOverride(
            notificationMethod = method,
            autoOffEnabled = prefs.getBoolean("poi_${poi.id}_auto_off", false),
            autoOffMinutes = prefs.getInt("poi_${poi.id}_auto_off_minutes", 0)
        )
    }

    companion object {
        const val PREFS_NAME = "poi_feature_flags"
    }
}
