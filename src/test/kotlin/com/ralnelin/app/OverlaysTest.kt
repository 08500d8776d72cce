/*
 * Checks the floating bubble and the radar speed overlay under Robolectric: the bubble settings
 * screen, the bubble's text, tap list, dragging, position reset and stop, and the speed overlay's
 * show, hide and delayed hide. overlayViews reads the views held by the window manager shadow,
 * which is where both overlays appear. After each test both overlays are removed and the main
 * looper is drained, so the next test starts with none.
 */
package com.ralnelin.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlaysTest {
    private val app = ApplicationProvider.getApplicationContext<PoiWApplication>()

    private fun overlayViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    @After
    fun hideOverlays() {
        PoiFloatingBubbleOverlay.stop(app)
        RadarSpeedOverlay.hide(app)
        idleMain()
    }

    @Test
    fun bubbleSettingsScreenSwitchesAndSizesTheBubble() {
        seededContainer()
        val ui = AppDriver()
        ui.click("Open location monitor")
        ui.clickDescription("Nastavení bubliny")
        ui.waitFor("Plovoucí bublina upozornění")

        // Without the draw-over-apps permission enabling is refused and its settings open.
        ui.toggle()
        // Without the draw-over-apps permission, the toggle shows a toast, opens the permission
        // settings and leaves the bubble off. The size fields stay hidden.
        assertEquals("Nejprve povolte zobrazení přes ostatní aplikace.", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertFalse(PoiFloatingBubbleOverlay.isEnabled(app))
        assertFalse(ui.has("Šířka (dp)"))

        ShadowSettings.setCanDrawOverlays(true)
        // Once the permission is granted, the same toggle enables the bubble, which shows only
        // "POIW".
        ui.toggle()
        assertTrue(PoiFloatingBubbleOverlay.isEnabled(app))
        assertEquals(listOf("POIW"), overlayTexts())

        // The exact fields take any positive size; the buttons clamp each side.
        ui.type("Šířka (dp)", "44")
        ui.type("Výška (dp)", "316")
        ui.click("縮小")
        // One shrink turns 44 x 316 into 40 x 308, and two grows give 56 x 320. These numbers fit
        // a step of 8, with width held at no less than 40 and height at no more than 320.
        assertEquals(40 to 308, PoiFloatingBubbleOverlay.readSize(app))
        ui.click("放大")
        ui.click("放大")
        assertEquals(56 to 320, PoiFloatingBubbleOverlay.readSize(app))
        // A width of 0 is ignored and the size stays at 56 x 320.
        ui.type("Šířka (dp)", "0")
        assertEquals(56 to 320, PoiFloatingBubbleOverlay.readSize(app))
        // "0,5" is read with a decimal comma and lifted to the 0.8 minimum, so shrinking further
        // changes nothing. A "3" is held at 2.0.
        ui.type("Měřítko textu", "0,5")
        assertEquals(0.8f, PoiFloatingBubbleOverlay.readTextScale(app))
        // index = 1 picks the second "縮小" button, the one for text scale.
        ui.click("縮小", index = 1)
        assertEquals(0.8f, PoiFloatingBubbleOverlay.readTextScale(app))
        ui.type("Měřítko textu", "3")
        assertEquals(2.0f, PoiFloatingBubbleOverlay.readTextScale(app))

        ui.click("Přesunout bublinu")
        assertEquals("Přesuň bublinu tažením horní lišty.", ShadowToast.getTextOfLatestToast())
        ui.click("Resetovat pozici")
        assertEquals("Pozice resetována na výchozí", ShadowToast.getTextOfLatestToast())

        // Clicking this label enables the radar speed overlay.
        ui.click("速度顯示：已關閉")
        assertTrue(RadarSpeedOverlay.isEnabled(app))
        ui.click("Test zvuků")
        ui.clickDescription("Pozor, radar")
        ui.waitFor("radar < 200 m")
    }

    @Test
    fun bubbleShowsPoiListsNearbyMovesAndStops() {
        val container = seededContainer()
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(PoiFloatingBubbleOverlay.setEnabled(app, true))
        val pois = runBlocking { container.poiRepository.getAll() }
        val tyn = pois.first { it.name == "Test POI Tynsky chram" }
        // The POI, a distance of 120, the list name and a limit of 50 become the four lines
        // checked below.
        PoiFloatingBubbleOverlay.maybeShow(app, tyn, 120, "test poi", 50)
        idleMain()
        assertEquals(listOf("Test POI Tynsky chram\n120 m\ntest poi\n50 km/h"), overlayTexts())

        // A tap lists the POIs within 2 km of the monitor's position, nearest first.
        container.locationMonitorManager.startMonitoring(true)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix puts the monitor exactly on the Tyn POI, so that POI lists first at 0 m.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = tyn.latitude
            longitude = tyn.longitude
        })
        idleMain()
        // The bubble is one ViewGroup: child 0 is the drag strip, and child 1 is the part whose
        // click lists nearby POIs.
        val root = overlayViews().single() as ViewGroup
        root.getChildAt(1).performClick()
        // The list is polled with eventually, because it is not in place right after the click.
        assertTrue(eventually { overlayTexts().single().startsWith("Test POI Tynsky chram - 0 m\nTest POI Staromestske namesti - 11") })
        // Four lines, one for each seeded POI; all of them lie within the 2 km.
        assertEquals(4, overlayTexts().single().lines().size)

        // Dragging the top strip moves the window and stores the place; a reset puts it back.
        val params = root.layoutParams as WindowManager.LayoutParams
        val startX = params.x
        val strip = root.getChildAt(0)
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60f, 10f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60f, 10f, 0))
        // The pointer moves from x 10 to x 60, so the window's x grows by exactly 50.
        assertEquals(startX + 50, params.x)
        // Re-enabling rebuilds the bubble, and it comes back at the stored shifted x.
        PoiFloatingBubbleOverlay.enable(app)
        idleMain()
        assertEquals(startX + 50, (overlayViews().single().layoutParams as WindowManager.LayoutParams).x)
        PoiFloatingBubbleOverlay.resetPosition(app)
        idleMain()
        assertEquals(startX, (overlayViews().single().layoutParams as WindowManager.LayoutParams).x)

        PoiFloatingBubbleOverlay.stop(app)
        idleMain()
        // Stopping removes the bubble's view from the window manager.
        assertTrue(overlayViews().isEmpty())
    }

    @Test
    fun radarOverlayShowsWhileEnabledAndHidesAfterPassing() {
        ShadowSettings.setCanDrawOverlays(true)
        RadarSpeedOverlay.updateData(app, 72f, "Radar D1", 350, 80)
        idleMain()
        // updateData while the overlay is disabled shows nothing.
        assertTrue(overlayTexts().isEmpty())

        RadarSpeedOverlay.setEnabled(app, true)
        RadarSpeedOverlay.updateData(app, 72f, "Radar D1", 350, 80)
        idleMain()
        // 72f shows as "72 km/h" above the radar name, the distance and the limit.
        assertEquals(listOf("72 km/h\nRadar D1\n350 m\nLimit: 80"), overlayTexts())
        RadarSpeedOverlay.hide(app)
        idleMain()
        assertTrue(overlayTexts().isEmpty())

        // A scheduled hide removes it after a delay and keeps the passed radar hidden.
        RadarSpeedOverlay.updateData(app, 60f, "Radar D1", 250, 80)
        RadarSpeedOverlay.scheduleHideAfterPassing(app)
        idleMain()
        // The scheduled hide has not run yet, so the overlay is still shown after idling.
        assertEquals(1, overlayTexts().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(overlayTexts().isEmpty())
        RadarSpeedOverlay.updateData(app, 60f, "Radar D1", 300, 80)
        idleMain()
        // "Radar D1" stays hidden after the delayed hide, even when new data for it arrives.
        assertTrue(overlayTexts().isEmpty())
        // A cancelled hide never runs.
        RadarSpeedOverlay.cancelScheduledHide()
        RadarSpeedOverlay.updateData(app, 60f, "Radar D2", 900, 80)
        RadarSpeedOverlay.scheduleHideAfterPassing(app)
        RadarSpeedOverlay.cancelScheduledHide()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // D2, a different radar name, is shown. Its cancelled hide leaves it up after the same 10
        // seconds.
        assertEquals(listOf("60 km/h\nRadar D2\n900 m\nLimit: 80"), overlayTexts())
    }
}
