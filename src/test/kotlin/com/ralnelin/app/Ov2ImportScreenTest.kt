/*
 * Drives the OV2 import screen through AppDriver, starting from the list screen of a seeded app.
 * Building the app field opens the import screen, so each test starts at step 1. pickFile writes a
 * small OV2 file, answers the screen's ACTION_OPEN_DOCUMENT request with that file's URI and waits
 * for the preview counts. The tests then import into a new named list, or into an existing list
 * chosen on screen.
 */
package com.ralnelin.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Ov2ImportScreenTest {
    private val container = seededContainer()
    private val app = AppDriver().apply {
        waitFor("test poi")
        click("OV2 / CSV import (text)")
        waitFor("Krok 1 - Soubor")
    }

    /** Answers the screen's file picker with an OV2 file that the test writes. */
    private fun pickFile() {
        val file = File(app.activity.cacheDir, "brno.ov2")
        // Three records, two POIs and one unsupported, give the preview line "Zpracovano: 3,
        // platnych: 2" waited for below.
        file.writeBytes(ov2Poi("Radar Brno", 49.19, 16.6) + ov2Poi("Kamera Brno", 49.2, 16.61) + ov2Record(3, ByteArray(4)))
        app.click("Vybrat soubor")
        val activity = shadowOf(app.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // receiveResult delivers the URI to the screen's picker launcher as though the user had
        // picked the file.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitFor("Zpracovano: 3, platnych: 2")
    }

    @Test
    fun importsPickedFileIntoNewNamedList() {
        pickFile()
        app.waitFor("Radar Brno (49.19, 16.6)")
        app.type("Nazev noveho seznamu", "Vylet Brno")
        app.click("Spustit import")
        app.waitFor("Importovano: 2, aktualizovano: 0")
        app.waitFor("Stav: idle")
        // The preview and the result both count the unsupported record as skipped.
        assertEquals(2, app.count("Preskoceno: 1, chyb: 0"))
        app.click("Hotovo")
        app.waitFor("Vylet Brno")
        app.click("Vylet Brno")
        app.waitFor("Kamera Brno")
        app.waitFor("Radar Brno")
    }

    @Test
    fun importsIntoExistingListOnlyWithFile() {
        app.click("Spustit import")
        // Starting an import before a file is picked only shows this toast.
        assertEquals("Nejprve vyberte OV2 soubor.", ShadowToast.getTextOfLatestToast())
        pickFile()
        // The first list is preselected; a later one is chosen by tapping it.
        val target = runBlocking { container.poiListRepository.create("Vylet", null, 500, 2500, enabled = true, visibleOnMap = true) }
        app.click("Existujici seznam")
        app.waitFor("Vybrany seznam: test poi")
        app.click("Vylet")
        app.waitFor("Vybrany seznam: Vylet")
        app.click("Importovat jako nove")
        app.click("Spustit import")
        app.waitFor("Importovano: 2, aktualizovano: 0")
        // Both POIs landed in the chosen list, not in the preselected "test poi".
        assertEquals(2, runBlocking { container.poiListRepository.getById(target)!!.itemCount })
    }
}
