/*
 * Robolectric tests that drive MainActivity through AppDriver against the app container, whose
 * bundled list "test poi" is seeded before any screen is touched. Each test works the screens by
 * their visible texts and content descriptions. It checks creating, editing and deleting lists and
 * POIs, the detail screen's navigation intent and test alert, search, and the terminology dialog.
 * Where a save should change stored data, the test also reads counts straight from
 * poiListRepository.
 */
package com.ralnelin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Property initializers run in order, so the seeded list is already imported before AppDriver
     * builds the activity and waits for it.
     */
    private val container = seededContainer()
    private val app = AppDriver().apply { waitFor("test poi") }

    /**
     * Takes the first emission of observeAll and picks the seeded list by name; `first` with a
     * predicate throws if no list is named "test poi".
     */
    private fun itemCount() = runBlocking {
        container.poiListRepository.observeAll().first().first { it.name == "test poi" }.itemCount
    }

    private fun openSeededList() {
        app.click("test poi")
        app.waitFor("Test POI Klementinum")
    }

    @Test
    fun createListButNotWithBlankName() {
        app.clickDescription("Create list")
        app.waitFor("Novy seznam")
        // Saving with a blank name must leave the dialog open, which the next wait confirms.
        app.click("Ulozit")
        app.waitFor("Novy seznam")
        app.type("Nazev", "Vylety")
        app.click("Ulozit")
        app.gone("Novy seznam")
        app.waitFor("Vylety")
        // Two lists: the seeded one plus "Vylety", so the blank save added nothing.
        assertEquals(2, runBlocking { container.poiListRepository.observeAll().first().size })
    }

    @Test
    fun editThenDeleteList() {
        app.clickDescription("Edit list")
        app.waitFor("Upravit seznam")
        app.waitFor("Zdroj: test_poi.ov2")
        // The seeded test_poi.ov2 holds four POIs, which is the base for the later counts of 5
        // after an add and 3 after a delete.
        app.waitFor("Pocet POI: 4")
        app.type("Nazev", "Centrum")
        app.click("Ulozit")
        app.gone("Upravit seznam")
        app.waitFor("Centrum")
        app.clickDescription("Edit list")
        app.click("Smazat")
        app.gone("Centrum")
        // Once the list is deleted, the screen falls back to the one showing "Open location
        // monitor".
        app.waitFor("Open location monitor")
    }

    @Test
    fun addAndEditPoiThenRejectBadCoordinates() {
        openSeededList()
        app.waitFor("50.08650, 14.41650")
        // Without a fix every alerting POI shows the still compass badge.
        assertEquals(4, app.allTexts().count { it == "[Směrovka k horkovzdušnému balónu]" })
        app.clickDescription("Přidat")
        app.waitFor("Nové POI")
        app.type("Název", "Moje kavarna")
        app.type("Popis", "Dobra kava")
        app.type("Souřadnice lat,lon", "50.0875, 14.4213")
        app.click("Uložit")
        app.gone("Nové POI")
        app.waitFor("Moje kavarna")
        app.waitFor("Dobra kava")
        // The four seeded POIs plus the new one.
        assertEquals(5, itemCount())

        // The new POI sorts first; its menu edits it.
        app.clickDescription("Menu")
        app.click("Upravit")
        app.waitFor("Upravit POI")
        app.waitFor("50.0875, 14.4213")
        app.type("Název", "Kavarna U Mostu")
        app.click("Uložit")
        app.gone("Upravit POI")
        app.waitFor("Kavarna U Mostu")
        // An edit renames the POI in place rather than adding a copy.
        assertFalse(app.has("Moje kavarna"))

        app.clickDescription("Přidat")
        app.waitFor("Nové POI")
        app.type("Název", "Spatne")
        app.type("Souřadnice lat,lon", "abc")
        app.click("Uložit")
        // "abc" cannot be read as lat,lon, so the save shows this toast, the editor stays open and
        // the count stays at 5.
        assertEquals("Zadejte nazev a platne souradnice.", ShadowToast.getTextOfLatestToast())
        app.waitFor("Nové POI")
        assertEquals(5, itemCount())
        // Back leaves the editor for the list, and the saves left no editor behind the list.
        app.back()
        app.waitFor("Kavarna U Mostu")
        app.back()
        app.waitFor("Open location monitor")
    }

    @Test
    fun deletePoiFromMenu() {
        openSeededList()
        // Cards are sorted by name, so the first menu belongs to Klementinum.
        app.clickDescription("Menu")
        app.click("Smazat")
        app.gone("Test POI Klementinum")
        app.waitFor("Test POI Prasna brana")
        assertEquals(3, itemCount())
    }

    @Test
    fun detailShowsFieldsNavigatesAndTestsAlert() {
        openSeededList()
        app.click("Test POI Tynsky chram")
        app.waitFor("Detail POI")
        app.waitFor("Seznam: test poi")
        app.waitFor("Souradnice: 50.0876, 14.4229")
        app.click("Navigovat")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The geo URI carries the coordinates twice, as the position and again as the q query.
        assertEquals("geo:50.0876,14.4229?q=50.0876,14.4229", intent.dataString)

        app.click("Testovaci alert")
        // The alert's toast can arrive after the click returns, so this polls for it instead of
        // reading it once.
        app.waitUntil("the test alert") { ShadowToast.getTextOfLatestToast()?.contains("Test POI Tynsky chram") == true }
        val notifications = shadowOf(
            ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ).allNotifications
        // Exactly one notification is posted, and its title is the test alert's.
        assertEquals(listOf("Testovací upozornění"), notifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun searchFindsPartOfNameInAnyCaseAndNothingWhenBlank() {
        openSeededList()
        app.clickDescription("Hledat")
        app.waitFor("Hledani")
        app.type("Najit", "KLEMENT")
        app.click("Hledat")
        app.waitFor("Nalezeno: 1")
        app.waitFor("Test POI Klementinum")
        app.waitFor("Seznam: test poi")
        // `type` finds a field by any text it shows, so the search field is now matched by its
        // content "KLEMENT"; a blank query finds nothing.
        app.type("KLEMENT", "  ")
        app.click("Hledat")
        app.waitFor("Nalezeno: 0")
    }

    @Test
    fun infoIconOpensTerminology() {
        app.clickDescription("Info")
        app.waitFor("Terminologie")
        app.waitFor("Seznamy")
        app.click("OK")
        app.gone("Terminologie")
    }
}
