/*
 * Computes great-circle distances, finds a device location and raises POI alerts as notifications,
 * an optional floating bubble, a toast and audio. Proximity alerts (showProximityAlert,
 * notifyPoiNearby) and the test alert (showTestAlert) all build a Czech text body with
 * buildAlertBody and post it through showNotification, which registers the channel again before
 * each notify. Audio comes from a raw resource looked up by name. If that resource is missing, one
 * or two generated beeps play instead. The clip is chosen by list name and distance band.
 */
package com.ralnelin.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.repository.PoiNotificationOverride
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine

object PoiAlertNotifier {
    private const val PROXIMITY_CHANNEL_ID = "poiw_proximity_alerts_v2"
    private const val TEST_CHANNEL_ID = "poiw_test_alerts"
    private const val TEST_NOTIFICATION_ID = 1001
    /**
     * At or below this distance, playTestSound asks for two fallback beeps instead of one.
     */
    private const val NEAR_BEEP_THRESHOLD_M = 200

    /**
     * Haversine formula on a sphere of radius 6,371 km. For example, a pure 0.001° latitude
     * difference gives dLat ≈ 1.745e-5 rad, which works out to about 111 m.
     */
    fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return earthRadius * (2 * atan2(sqrt(a), sqrt(1 - a)))
    }

    @SuppressLint("MissingPermission")
    suspend fun resolveBestLocation(context: Context, currentLocation: Location?): Location? {
        // Preference order: the caller's fix, then the location monitor's latest value, then a
        // fresh platform fix, then the newest last-known fix.
        currentLocation?.let { return it }
        (context.applicationContext as? PoiWApplication)?.container?.locationMonitorManager?.currentLocation?.value?.let { return it }

        // Either fine or coarse permission is enough. Without both, the method returns null
        // without touching LocationManager.
        val hasLocationPermission =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasLocationPermission) return null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Passing false also lists disabled providers. Any failure yields an empty list, so
        // lastKnown and the provider fallback end up null.
        val providers = runCatching { locationManager.getProviders(false) }
            .getOrDefault(emptyList())

        // The newest cached fix across all providers, compared by timestamp. It is computed first
        // so it can serve as the fallback when no fresh fix arrives.
        val lastKnown = providers.mapNotNull { provider ->
            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
        }.maxByOrNull { it.time }

        // getCurrentLocation with an executor is only available from API 30. Older devices use
        // lastKnown alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Prefers GPS, then network. Otherwise it takes the first listed provider, which may
            // be disabled.
            val provider = when {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                else -> providers.firstOrNull()
            }

            if (provider != null) {
                val fresh = suspendCancellableCoroutine<Location?> { continuation ->
                    val cancellationSignal = CancellationSignal()
                    // Cancelling the calling coroutine also cancels the pending platform request.
                    continuation.invokeOnCancellation { cancellationSignal.cancel() }
                    val executor = context.mainExecutor
                    try {
                        // The callback runs on the main executor. The isActive check stops a late
                        // callback from resuming a coroutine that was already cancelled.
                        locationManager.getCurrentLocation(
                            provider,
                            cancellationSignal,
                            executor,
                        ) { location ->
                            if (continuation.isActive) {
                                continuation.resume(location)
                            }
                        }
                    } catch (_: SecurityException) {
                        // A revoked permission ends the request with null, so control falls
                        // through to lastKnown.
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                }
                // A null fresh result, meaning the platform produced no fix, falls back to the
                // cached one.
                if (fresh != null) return fresh
            }
        }

        return lastKnown
    }

    @SuppressLint("MissingPermission")
    suspend fun showTestAlert(context: Context, poi: PoiEntity?, currentLocation: Location?) {
        val gpsLocation = resolveBestLocation(context, currentLocation)
        // A distance exists only when both the POI and a location are known. The value is
        // truncated to whole metres.
        val distanceMeters = if (poi != null && gpsLocation != null) {
            distanceInMeters(
                gpsLocation.latitude,
                gpsLocation.longitude,
                poi.latitude,
                poi.longitude,
            ).toInt()
        } else {
            null
        }
        val title = "Testovací upozornění"
        // Three outcomes: no POI, a known distance, or a POI still waiting for a location.
        val summary = when {
            poi == null -> "Chybí POI pro test upozornění"
            distanceMeters != null -> "Vzdálenost: $distanceMeters m"
            else -> "Vzdálenost nelze spočítat: čekám na GPS"
        }
        val message = buildAlertBody(poi, summary, gpsLocation)
        // The test channel reuses the title as its channel name and always asks for the custom
        // sound.
        showNotification(context, TEST_CHANNEL_ID, title, title, summary, message, TEST_NOTIFICATION_ID, useCustomSound = true)
        if (poi != null && distanceMeters != null) {
            // Converts m/s to km/h and truncates, e.g. 13.9 m/s × 3.6 = 50.04, giving 50. It stays
            // null when the fix carries no speed.
            val speedKmh = gpsLocation?.takeIf { it.hasSpeed() }?.speed?.times(3.6f)?.toInt()
            // The bubble is offered only when a distance could be computed.
            PoiFloatingBubbleOverlay.maybeShow(
                context = context,
                poi = poi,
                distanceMeters = distanceMeters,
                speedKmh = speedKmh,
            )
        }
        // The toast repeats the full multi-line body.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun playRawSound(context: Context, soundName: String) {
        // A missing resource produces a single beep.
        playAlertAudio(context, soundName, fallbackBeepCount = 1)
    }

    fun playTestSound(context: Context, listName: String?, distanceMeters: Int) {
        val soundName = selectAlertSound(listName, distanceMeters)
        // For example, 150 m gives two fallback beeps and 201 m gives one. The count matters only
        // when the chosen clip is absent.
        val beepCount = if (distanceMeters <= NEAR_BEEP_THRESHOLD_M) 2 else 1
        playAlertAudio(context, soundName, beepCount)
    }

    /**
     * With no list name, selectAlertSound always picks the non-radar clips.
     */
    fun showProximityAlert(context: Context, poi: PoiEntity, currentLocation: Location, distanceMeters: Int) {
        showProximityAlert(context, poi, null, currentLocation, distanceMeters)
    }

    fun showProximityAlert(context: Context, poi: PoiEntity, listName: String?, currentLocation: Location, distanceMeters: Int) {
        val speedKmh = if (currentLocation.hasSpeed()) (currentLocation.speed * 3.6f).toInt() else null
        // The notification is posted without its own sound. playTestSound then plays the
        // distance-dependent clip, so that clip is the alert's only audio.
        postNearbyNotification(context, poi, distanceMeters, currentLocation, useCustomSound = false)
        PoiFloatingBubbleOverlay.maybeShow(
            context = context,
            poi = poi,
            distanceMeters = distanceMeters,
            listName = listName,
            speedKmh = speedKmh,
        )
        playTestSound(context, listName, distanceMeters)
    }

    /**
     * Posts the nearby notification of showProximityAlert for a distance measured by the caller,
     * with the monitor's latest fix in its body. The tone sounds only in the notification tone
     * mode and with the buzzer method; an override with another method stays silent.
     */
    fun notifyPoiNearby(
        context: Context,
        poi: PoiEntity,
        distanceMeters: Int,
        toneMode: String,
        settingsOverride: PoiNotificationOverride?,
    ) {
        // May be null. The body then says the current position is unavailable.
        val location = (context.applicationContext as? PoiWApplication)?.container?.locationMonitorManager?.currentLocation?.value
        // Without an override, the buzzer method applies.
        val method = settingsOverride?.notificationMethod ?: PoiWApplication.NOTIF_METHOD_BUZZER
        val withTone = toneMode == PoiWApplication.NOTIFICATION_TONE_NOTIFICATION &&
            method == PoiWApplication.NOTIF_METHOD_BUZZER
        postNearbyNotification(context, poi, distanceMeters, location, useCustomSound = withTone)
    }

    private fun postNearbyNotification(
        context: Context,
        poi: PoiEntity,
        distanceMeters: Int,
        currentLocation: Location?,
        useCustomSound: Boolean,
    ) {
        val channelName = "POI upozornění"
        val title = "POI upozornění: ${poi.name}"
        val summary = "Blížíte se k POI: $distanceMeters m"
        val message = buildAlertBody(poi, summary, currentLocation)
        // Each POI reuses one notification slot, so a new alert replaces the previous one for that
        // POI. For example, id 123456 gives 2000 + 23456 = 25456. Ids that differ by a multiple of
        // 100000 share a slot.
        val notificationId = (2000 + (poi.id % 100000)).toInt()
        showNotification(context, PROXIMITY_CHANNEL_ID, channelName, title, summary, message, notificationId, useCustomSound)
    }

    private fun buildAlertBody(poi: PoiEntity?, summary: String, gpsLocation: Location?): String {
        val gpsText = if (gpsLocation != null) {
            // Five decimals resolve roughly 1.1 m of latitude. The format uses the default locale,
            // so the decimal separator can vary.
            val lat = String.format("%.5f", gpsLocation.latitude)
            val lon = String.format("%.5f", gpsLocation.longitude)
            "GPS: $lat, $lon"
        } else {
            "GPS: aktuální poloha není dostupná"
        }

        return buildString {
            // A null POI, which only the test path passes, is shown with placeholder values.
            append("Název: ${poi?.name ?: "neznámý bod"}")
            append("\n$summary")
            append("\nAdresa: ${poi?.address ?: "-"}")
            append("\nSouřadnice: ${poi?.latitude ?: "-"}, ${poi?.longitude ?: "-"}")
            append("\n$gpsText")
        }
    }

    private fun showNotification(
        context: Context,
        channelId: String,
        channelName: String,
        title: String,
        summary: String,
        message: String,
        notificationId: Int,
        useCustomSound: Boolean,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is rebuilt on every call, so whether it gets a sound is recomputed from
        // useCustomSound each time.
        ensureChannel(context, manager, channelId, channelName, useCustomSound)

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        manager.notify(notificationId, notification)
        // Separately from any channel sound, the app itself plays the poi_alert clip, or one beep
        // if that clip is missing.
        if (useCustomSound) {
            playCustomSoundIfAvailable(context)
        }
    }

    private fun ensureChannel(
        context: Context,
        manager: NotificationManager,
        channelId: String,
        channelName: String,
        withCustomSound: Boolean,
    ) {
        // The sound is set only when the custom sound is requested and the raw poi_alert resource
        // exists. Otherwise the channel is explicitly made silent.
        val soundUri = if (withCustomSound) customSoundUri(context) else null
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH,
        )
        if (soundUri != null) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            channel.setSound(soundUri, attrs)
        } else {
            channel.setSound(null, null)
        }
        // On Android, registering an existing channel id does not change its sound or importance.
        // Whatever sound the first registration set stays in effect for that channel.
        manager.createNotificationChannel(channel)
    }

    private fun customSoundUri(context: Context, soundName: String = "poi_alert"): Uri? {
        // getIdentifier returns 0 when no raw resource has this name.
        val resId = context.resources.getIdentifier(soundName, "raw", context.packageName)
        if (resId == 0) return null
        // Builds an android.resource URI from the numeric resource id rather than the resource
        // name.
        return Uri.parse("android.resource://${context.packageName}/$resId")
    }

    private fun playAlertAudio(context: Context, soundName: String, fallbackBeepCount: Int) {
        val resId = context.resources.getIdentifier(soundName, "raw", context.packageName)
        if (resId != 0) {
            // Playback errors are swallowed. If create returns null, the function returns without
            // playing anything and without a fallback beep.
            runCatching {
                val mediaPlayer = MediaPlayer.create(context, resId) ?: return
                // Releases the player once the clip ends. Each call creates its own player, so
                // overlapping alerts can play at the same time.
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start()
            }
        } else {
            playFallbackBeeps(fallbackBeepCount)
        }
    }

    private fun playCustomSoundIfAvailable(context: Context, soundName: String = "poi_alert") {
        playAlertAudio(context, soundName, fallbackBeepCount = 1)
    }

    private fun playFallbackBeeps(beepCount: Int) {
        // Requests outside 1..2 are clamped, so at most two beeps ever play.
        val safeCount = beepCount.coerceIn(1, 2)
        val handler = Handler(Looper.getMainLooper())
        // The first beep starts immediately and the second after 260 ms. Each tone lasts 140 ms at
        // volume 100 on the notification stream, and its generator is released 220 ms after the
        // tone starts.
        repeat(safeCount) { index ->
            handler.postDelayed({
                runCatching {
                    val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 140)
                    handler.postDelayed({ toneGenerator.release() }, 220L)
                }
            }, index * 260L)
        }
    }

    private fun selectAlertSound(listName: String?, distanceMeters: Int): String {
        // The match is case-insensitive and uses substrings. A null list name becomes empty and
        // counts as a non-radar list.
        val normalizedListName = listName?.lowercase().orEmpty()
        val isRadarList = normalizedListName.contains("radar") || normalizedListName.contains("usekove")

        return if (isRadarList) {
            when {
                // Radar lists switch clips at 500 and 200 m, other lists at 500 and 50 m. For
                // example, 300 m gives radar_near or poi_near, and exactly 50 m gives poi_here
                // because the test is strictly greater than.
                distanceMeters > 500 -> "radar_far"
                distanceMeters > 200 -> "radar_near"
                else -> "radar_critical"
            }
        } else {
            when {
                distanceMeters > 500 -> "poi_far"
                distanceMeters > 50 -> "poi_near"
                else -> "poi_here"
            }
        }
    }
}
