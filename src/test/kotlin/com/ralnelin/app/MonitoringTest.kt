package com.ralnelin.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.ralnelin.app.data.repository.FeatureFlagRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

private const val BASE_LAT = 49.19500
private const val BASE_LON = 16.60800
private const val METERS_PER_DEGREE = 111_195.0

// The app's classes are instrumented so that their System.currentTimeMillis() follows Robolectric's
// clock, which the tests advance past the service's cooldowns.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ralnelin.app"])
class MonitoringTest {
    private val app = ApplicationProvider.getApplicationContext<PoiWApplication>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun grantLocationAndOverlays() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric's wall clock starts near zero, inside the service's first cooldown.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
    }

    @After
    fun hideOverlays() {
        PoiFloatingBubbleOverlay.stop(app)
        RadarSpeedOverlay.hide(app)
        idleMain()
    }

    private fun alertTitles(): List<String> = shadowOf(notificationManager).allNotifications
        .mapNotNull { it.extras.getString(Notification.EXTRA_TITLE) }
        .filter { it.startsWith("POI upozornění") }

    /** Sends a fix metersSouth of the base point, two seconds after the previous one. */
    private fun sendFix(metersSouth: Double, bearing: Float? = null, speed: Float? = null) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = BASE_LAT - metersSouth / METERS_PER_DEGREE
            longitude = BASE_LON
            time = ShadowSystem.currentTimeMillis()
            // The location manager drops a fix that comes sooner than the requested interval.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            bearing?.let { this.bearing = it }
            speed?.let { this.speed = it }
        }
        shadowOf(locationManager).simulateLocation(location)
        idleMain()
    }

    /** Whether a proximity notification appears for the fix; evaluation runs on another thread. */
    private fun alertAfterFix(metersSouth: Double, bearing: Float? = null, speed: Float? = null): Boolean {
        notificationManager.cancelAll()
        sendFix(metersSouth, bearing, speed)
        return eventually { alertTitles().isNotEmpty() }
    }

    /** A list with one POI at the base point, then the service started as the monitor screen starts it. */
    private fun startServiceWith(listName: String, toleranceDegrees: Int? = null): ServiceController<ProximityMonitorService> = runBlocking {
        val container = seededContainer()
        val listId = container.poiListRepository.create(listName, null, 100, 300, enabled = true, visibleOnMap = true)
        val poiId = container.poiRepository.create(listId, "Kasna", null, BASE_LAT, BASE_LON, null, null)
        container.database.poiDao().update(
            container.poiRepository.getById(poiId)!!.copy(directionToleranceDegrees = toleranceDegrees, speedLimit = 50)
        )
        ProximityMonitorService.start(app)
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(ProximityMonitorService::class.java, intent).create().startCommand(0, 1)
        assertTrue(container.locationMonitorManager.isMonitoring.value)
        controller
    }

    @Test
    fun serviceAlertsInsideDistanceThenCoolsDownAndRearms() {
        PoiFloatingBubbleOverlay.setEnabled(app, true)
        startServiceWith("Body")
        assertTrue(alertAfterFix(60.0))
        assertEquals(listOf("POI upozornění: Kasna"), alertTitles())
        assertTrue(overlayTexts().any { it.startsWith("Kasna\n60 m") || it.startsWith("Kasna\n59 m") })
        // Inside the per-POI cooldown nothing fires; after it the POI stays suppressed until re-armed.
        assertFalse(alertAfterFix(60.0))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        assertFalse(alertAfterFix(60.0))
        assertFalse(alertAfterFix(1500.0))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        assertTrue(alertAfterFix(80.0))
    }

    @Test
    fun radarListStageAlertPassesOnlyTheDirectionFilter() {
        RadarSpeedOverlay.setEnabled(app, true)
        val service = startServiceWith("Usekove mereni D1", toleranceDegrees = 45)
        // 800 m away the radar list's FAR stage fires, but not while heading away from the POI.
        assertFalse(alertAfterFix(800.0, bearing = 180f))
        assertTrue(alertAfterFix(800.0, bearing = 10f, speed = 20f))
        assertTrue(eventually { overlayTexts().any { it.startsWith("72 km/h\nKasna\n799 m\nLimit: 50") } })
        // The service hides the speed overlay when monitoring stops.
        ProximityMonitorService.stop(app)
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(seededContainer().locationMonitorManager.isMonitoring.value)
        assertTrue(eventually { overlayTexts().isEmpty() })
    }

    @Test
    fun serviceWithoutPermissionStillEntersForegroundBeforeStopping() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ProximityMonitorService.start(app)
        val service = Robolectric.buildService(ProximityMonitorService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // A foreground start that skips startForeground makes the system crash the app.
        assertEquals(7001, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun managerMovementRule() {
        val manager = seededContainer().locationMonitorManager
        assertFalse(manager.startMonitoring(false))
        assertEquals("Čekám na oprávnění", manager.status.value)
        assertTrue(manager.startMonitoring(true))
        fun move(metersSouth: Double, seconds: Long): Boolean {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            sendFix(metersSouth)
            return manager.isMoving.value
        }
        assertFalse(move(0.0, 1))
        assertTrue(move(20.0, 5))
        assertEquals("Detekován pohyb", manager.status.value)
        // Too short a step, then too long a pause, count as standing.
        assertFalse(move(25.0, 5))
        assertFalse(move(80.0, 20))
        manager.stopMonitoring()
        assertEquals("Pozastaveno", manager.status.value)
    }

    @Test
    fun testSoundPlaysMelodyOrVibratesByOverride() {
        val container = seededContainer()
        val ui = AppDriver()
        ui.click("Open location monitor")
        ui.click("Start monitoring")
        Robolectric.buildService(ProximityMonitorService::class.java, shadowOf(app).nextStartedService).create()
            .startCommand(0, 1)
        val target = runBlocking { container.poiRepository.getAll().first { it.name == "Test POI Staromestske namesti" } }
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = target.latitude
            longitude = target.longitude
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val button = "Test zvuk: ${target.name}"
        ui.waitFor(button)
        ui.waitFor("Stop monitoring")
        ui.waitFor("1. ${target.name} (test poi) - 0 m")

        // No override: the buzzer method plays the melody.
        ui.click(button)
        assertEquals("Spouštím basovou melodii", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("POI upozornění: ${target.name}"), alertTitles())
        assertTrue(container.globalAudioAlertRepository.isRunning.value)

        // A stored buzzer override with auto-off shows the alarm in the bubble until the stop runs.
        PoiFloatingBubbleOverlay.setEnabled(app, true)
        val prefs = app.getSharedPreferences(FeatureFlagRepository.PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("poi_${target.id}_method", PoiWApplication.NOTIF_METHOD_BUZZER)
            .putBoolean("poi_${target.id}_auto_off", true).putInt("poi_${target.id}_auto_off_minutes", 1).commit()
        ui.click(button)
        assertTrue(overlayTexts().contains("Alarm: ${target.name}"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(container.globalAudioAlertRepository.isRunning.value)
        assertFalse(overlayTexts().contains("Alarm: ${target.name}"))

        // A stored vibration override vibrates and stops the melody.
        ui.click(button)
        assertTrue(container.globalAudioAlertRepository.isRunning.value)
        prefs.edit().putString("poi_${target.id}_method", "vibration").commit()
        ui.click(button)
        assertEquals("Vibruji", ShadowToast.getTextOfLatestToast())
        assertFalse(container.globalAudioAlertRepository.isRunning.value)
    }
}
