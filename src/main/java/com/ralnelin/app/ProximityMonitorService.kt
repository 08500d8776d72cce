/*
 * Runs a foreground service that watches the device location and raises proximity alerts for POIs
 * in enabled lists, plus a speed overlay near radar-type POIs. A start command posts the
 * foreground notification, asks LocationMonitorManager to begin updates and launches a coroutine
 * that feeds every non-null location to evaluateProximityAlerts. That method reloads a cached POI
 * and list snapshot at most every 15 seconds and filters the eligible POIs. It then applies
 * distance stages, the re-arm distance, the direction filter and cooldowns, and passes the same
 * eligible set to updateRadarSpeedOverlay. Per-POI alert state and the radar session fields are
 * touched only from that collector coroutine.
 */
package com.ralnelin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.entity.PoiListEntity

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ProximityMonitorService : Service() {

    /**
     * Per-POI memory kept in alertStateByPoiId. isSuppressed blocks the radius alert until re-arm,
     * and lastAlertAt drives the 45 s cooldown; its initial 0 means the first check never counts
     * as cooldown. lastTriggeredStage stops the same stage from firing twice in a row.
     */
    data class AlertState(
        var isSuppressed: Boolean = false,
        var lastAlertAt: Long = 0L,
        var lastTriggeredStage: ProximityStage? = null
    )

    /**
     * Distance bands in metres. Each list uses only three of them, chosen by
     * proximityThresholdsForList, and resolveTriggeredStage picks the smallest band that contains
     * the distance.
     */
    enum class ProximityStage(val thresholdMeters: Int) {
        FAR(1000),
        MID(500),
        NEAR(200),
        ARRIVED(50)
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope is cancelled only
     * in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Keyed by POI id and pruned on each evaluation to the currently eligible POIs, so a POI that
     * drops out and later returns starts with fresh state.
     */
    private val alertStateByPoiId = mutableMapOf<Long, AlertState>()

    private lateinit var container: AppContainer
    private lateinit var locationMonitorManager: LocationMonitorManager

    /**
     * Checked so that repeated start commands do not launch a second location collector.
     */
    private var collectionJob: Job? = null
    /**
     * Snapshot of repository data reused across location fixes; refreshSnapshotIfNeeded decides
     * when it is reloaded.
     */
    private var cachedPois: List<PoiEntity> = emptyList()
    private var cachedListsById: Map<Long, PoiListEntity> = emptyMap()
    private var lastDataReloadAt: Long = 0L
    /**
     * Time of the most recent alert for any POI, shared by all POIs for the 5 s global gap.
     */
    private var lastAnyAlertAt: Long = 0L
    /**
     * Id of the radar POI the overlay currently shows and the closest distance reached to it;
     * MAX_VALUE means no session is running.
     */
    private var radarSessionPoiId: Long? = null
    private var radarSessionMinDistanceM: Int = Int.MAX_VALUE

    override fun onCreate() {
        super.onCreate()
        // Assumes the application object is a PoiWApplication; any other type makes the cast
        // throw.
        container = (application as PoiWApplication).container
        locationMonitorManager = container.locationMonitorManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only ACTION_STOP is handled specially. ACTION_START, any other action and a null intent
        // all start monitoring.
        when (intent?.action) {
            ACTION_STOP -> {
                stopMonitoringAndService()
                return START_NOT_STICKY
            }
        }
        startMonitoringForeground()
        return START_STICKY
    }

    override fun onDestroy() {
        collectionJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startMonitoringForeground() {
        if (!locationMonitorManager.hasFineLocationPermission()) {
            // A foreground start must reach startForeground, even when the service stops at once.
            startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification("Hlídání aktivní"))
            // Without fine location permission, the notification is removed and the service stops
            // without monitoring.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        startForeground(
            FOREGROUND_NOTIFICATION_ID,
            buildForegroundNotification("Hlídání aktivní")
        )

        val ok = locationMonitorManager.startMonitoring(true)
        if (!ok) {
            stopMonitoringAndService()
            return
        }

        // startForeground and startMonitoring above run on every start command, but the collector
        // is launched only once.
        if (collectionJob?.isActive == true) {
            return
        }

        collectionJob = serviceScope.launch {
            locationMonitorManager.currentLocation
                .filterNotNull()
                .collect { location ->
                    evaluateProximityAlerts(location)
                }
        }
    }

    /**
     * Stop path used by ACTION_STOP and by a failed monitoring start; it also hides the radar
     * overlay.
     */
    private fun stopMonitoringAndService() {
        collectionJob?.cancel()
        collectionJob = null
        locationMonitorManager.stopMonitoring()
        RadarSpeedOverlay.hide(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private suspend fun evaluateProximityAlerts(location: Location) {
        refreshSnapshotIfNeeded()

        // A list must be both enabled and alert-enabled. POIs whose list is missing from the
        // snapshot are dropped too.
        val activeListsById = cachedListsById.values
            .filter { it.isEnabled && it.isAlertEnabled }
            .associateBy { it.id }

        val eligiblePois = cachedPois.filter { poi ->
            poi.isActive &&
                poi.isAlertEnabled &&
                activeListsById.containsKey(poi.listId)
        }

        val eligiblePoiIds = eligiblePois.map { it.id }.toSet()
        alertStateByPoiId.keys.retainAll(eligiblePoiIds)

        val now = System.currentTimeMillis()

        eligiblePois.forEach { poi ->
            val list = activeListsById[poi.listId] ?: return@forEach
            // Per-POI values override the list defaults. Example: a default alert distance of 10 m
            // becomes 20 m, and a re-arm distance of 30 m is raised to 40 m, so re-arm always lies
            // at least 20 m beyond the alert radius.
            val alertDistance = (poi.alertDistanceM ?: list.defaultAlertDistanceM)
                .coerceAtLeast(20)
            val rearmDistance = (poi.rearmDistanceM ?: list.defaultRearmDistanceM)
                .coerceAtLeast(alertDistance + 20)

            val distance = PoiAlertNotifier.distanceInMeters(
                location.latitude,
                location.longitude,
                poi.latitude,
                poi.longitude
            ).toInt()

            // POIs that fail the heading check are skipped before their state is created or
            // re-armed.
            if (!passesDirectionFilter(location, poi)) {
                return@forEach
            }

            val state = alertStateByPoiId.getOrPut(poi.id) { AlertState() }

            // Re-arm once the user has moved far enough away from the POI.
            if (state.isSuppressed && distance >= rearmDistance) {
                state.isSuppressed = false
                state.lastTriggeredStage = null
            }

            // The cooldown is per POI (45 s). The global gap (5 s) is updated inside this loop, so
            // once one POI alerts, later POIs in the same pass are throttled.
            val inCooldown = now - state.lastAlertAt < PER_POI_COOLDOWN_MS
            val globalThrottle = now - lastAnyAlertAt < GLOBAL_ALERT_GAP_MS
            // Stage firing ignores suppression: a stage fires whenever it differs from the last
            // triggered one. Example on a non-radar list: 900 m gives FAR, 450 m gives MID and 40
            // m gives ARRIVED, each alerting if the cooldowns allow.
            val stageToTrigger = resolveTriggeredStage(list.name, distance)
            val shouldTriggerStage = stageToTrigger != null &&
                stageToTrigger != state.lastTriggeredStage
            // The radius alert fires once per approach and then waits for re-arm.
            val shouldTriggerLegacy = !state.isSuppressed && distance <= alertDistance

            if (inCooldown || globalThrottle || (!shouldTriggerStage && !shouldTriggerLegacy)) {
                return@forEach
            }

            // Any alert, whether from a stage or the radius, suppresses the radius alert until
            // re-arm.
            state.isSuppressed = true
            state.lastAlertAt = now
            lastAnyAlertAt = now
            // A radius-only alert outside every stage leaves lastTriggeredStage unchanged.
            if (stageToTrigger != null) {
                state.lastTriggeredStage = stageToTrigger
            }

            PoiAlertNotifier.showProximityAlert(
                this,
                poi,
                list.name,
                location,
                distance
            )
        }

        updateRadarSpeedOverlay(location, eligiblePois, activeListsById)
    }

    private fun updateRadarSpeedOverlay(
        location: Location,
        eligiblePois: List<PoiEntity>,
        activeListsById: Map<Long, PoiListEntity>,
    ) {
        // Location speed is in m/s, so 20 m/s gives 72 km/h. The value is null when the fix
        // carries no speed.
        val carSpeedKmh = if (location.hasSpeed()) location.speed * 3.6f else null

        // Picks the closest eligible POI within 1500 m whose lowercased list name contains "radar"
        // or "usekove".
        val nearest = eligiblePois
            .asSequence()
            .filter { poi ->
                val listName = activeListsById[poi.listId]?.name?.lowercase()
                listName != null && (
                    listName.contains("radar") ||
                        listName.contains("usekove")
                )
            }
            .map { poi ->
                poi to PoiAlertNotifier.distanceInMeters(
                    location.latitude,
                    location.longitude,
                    poi.latitude,
                    poi.longitude
                ).toInt()
            }
            .filter { (_, distance) -> distance <= RADAR_SPEED_OVERLAY_RANGE_M }
            .minByOrNull { (_, distance) -> distance }

        if (nearest != null) {
            val (radarPoi, radarDistanceM) = nearest
            // A different nearest radar starts a new session with its own minimum distance and
            // drops any pending hide.
            val isSameSession = radarSessionPoiId == radarPoi.id
            if (!isSameSession) {
                radarSessionPoiId = radarPoi.id
                radarSessionMinDistanceM = radarDistanceM
                RadarSpeedOverlay.cancelScheduledHide()
            }

            radarSessionMinDistanceM = min(radarSessionMinDistanceM, radarDistanceM)

            // Once the radar has been passed (was within the pass zone, now beyond it), hide the overlay later.
            val insidePassZone = radarDistanceM <= RADAR_PASS_ZONE_M
            // Example: distances of 300, 150 and 250 m give a session minimum of 150 m. At 150 m
            // any pending hide is cancelled; at 250 m the hide is scheduled because the minimum
            // reached the 200 m zone.
            if (insidePassZone) {
                RadarSpeedOverlay.cancelScheduledHide()
            } else if (radarSessionMinDistanceM <= RADAR_PASS_ZONE_M) {
                RadarSpeedOverlay.scheduleHideAfterPassing(this)
            }

            RadarSpeedOverlay.updateData(
                this,
                carSpeedKmh,
                radarPoi.name,
                radarDistanceM,
                radarPoi.speedLimit
            )
        } else {
            // With no radar in range, the session resets so that the next radar starts fresh.
            radarSessionPoiId = null
            radarSessionMinDistanceM = Int.MAX_VALUE
            RadarSpeedOverlay.hideFromService(this)
        }
    }

    /**
     * Example: 180 m on a radar list matches FAR, MID and NEAR, giving NEAR. On another list it
     * matches FAR and MID, giving MID. Beyond 1000 m no stage matches and the result is null.
     */
    private fun resolveTriggeredStage(listName: String, distanceM: Int): ProximityStage? {
        return proximityThresholdsForList(listName)
            .filter { distanceM <= it.thresholdMeters }
            .minByOrNull { it.thresholdMeters }
    }

    private fun proximityThresholdsForList(listName: String): List<ProximityStage> {
        val normalized = listName.lowercase()
        // Radar-like lists stop at NEAR (200 m); all other lists use ARRIVED (50 m) as their last
        // stage.
        return if (isRadarLikeCategory(normalized)) {
            listOf(ProximityStage.FAR, ProximityStage.MID, ProximityStage.NEAR)
        } else {
            listOf(ProximityStage.FAR, ProximityStage.MID, ProximityStage.ARRIVED)
        }
    }

    private fun isRadarLikeCategory(normalizedName: String): Boolean {
        return normalizedName.contains("radar") || normalizedName.contains("usekove")
    }

    private fun passesDirectionFilter(location: Location, poi: PoiEntity): Boolean {
        // A null, zero, negative or over-180 tolerance disables the filter, as does a fix without
        // a bearing.
        val tolerance = poi.directionToleranceDegrees ?: return true
        if (tolerance <= 0 || tolerance > 180) return true

        val headingDegrees = resolveHeadingDegrees(location) ?: return true
        // A fixed POI direction is compared with the travel heading. Without one, the heading must
        // point roughly toward the POI.
        val targetDegrees = poi.directionDegrees?.toFloat() ?: bearingToPoi(location, poi)
        val delta = angularDifferenceDegrees(headingDegrees, targetDegrees)
        return delta <= tolerance
    }

    private fun resolveHeadingDegrees(location: Location): Float? {
        if (location.hasBearing()) {
            return normalizeDegrees(location.bearing)
        }
        return null
    }

    private fun bearingToPoi(location: Location, poi: PoiEntity): Float {
        val targetLocation = Location("poi").apply {
            latitude = poi.latitude
            longitude = poi.longitude
        }
        return normalizeDegrees(location.bearingTo(targetLocation))
    }

    /**
     * Returns the shortest angle between two headings, truncated to whole degrees. Example: 350
     * and 10 give a diff of 340, then min(340, 20) = 20.
     */
    private fun angularDifferenceDegrees(first: Float, second: Float): Int {
        val first = normalizeDegrees(first)
        val second = normalizeDegrees(second)
        val diff = abs(first - second)
        return min(diff, 360f - diff).toInt()
    }

    /**
     * Kotlin % keeps the sign of the dividend, so -30 stays -30 and is shifted to 330, while 725
     * becomes 5.
     */
    private fun normalizeDegrees(value: Float): Float {
        var angle = value % 360f
        if (angle < 0f) {
            angle += 360f
        }
        return angle
    }

    private suspend fun refreshSnapshotIfNeeded() {
        val now = System.currentTimeMillis()
        // Reloads when either cache is empty or the data is older than 15 s. With no POIs or lists
        // stored, this reloads on every fix.
        if (cachedPois.isNotEmpty() &&
            cachedListsById.isNotEmpty() &&
            now - lastDataReloadAt <= DATA_REFRESH_INTERVAL_MS
        ) {
            return
        }

        cachedPois = container.poiRepository.getAll()
        // Takes only the first emission of the list flow, as a one-time read.
        val lists = container.poiListRepository.observeAll().first()
        cachedListsById = lists.associateBy { it.id }
        lastDataReloadAt = now
    }

    private fun buildForegroundNotification(contentText: String): Notification {
        // Runs before each build; registering a channel with an existing ID does not create a
        // duplicate.
        ensureForegroundChannel()
        return NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("PoiW hlídání")
            .setContentText(contentText)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun ensureForegroundChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            FOREGROUND_CHANNEL_ID,
            "PoiW monitorování polohy",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_START = "com.ralnelin.app.action.START_MONITORING"
        const val ACTION_STOP = "com.ralnelin.app.action.STOP_MONITORING"

        private const val FOREGROUND_CHANNEL_ID = "poiw_monitoring_foreground"
        private const val FOREGROUND_NOTIFICATION_ID = 7001
        private const val PER_POI_COOLDOWN_MS = 45_000L
        private const val GLOBAL_ALERT_GAP_MS = 5_000L
        private const val DATA_REFRESH_INTERVAL_MS = 15_000L
        private const val RADAR_SPEED_OVERLAY_RANGE_M = 1500
        private const val RADAR_PASS_ZONE_M = 200

        fun start(context: Context) {
            val intent = Intent(context, ProximityMonitorService::class.java)
                .setAction(ACTION_START)
            // startForegroundService requires the service to call startForeground soon after
            // starting; onStartCommand does so on every path except ACTION_STOP.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, ProximityMonitorService::class.java)
                .setAction(ACTION_STOP)
            // A plain startService delivers ACTION_STOP to onStartCommand, which stops location
            // updates and the service.
            context.startService(intent)
        }
    }
}
