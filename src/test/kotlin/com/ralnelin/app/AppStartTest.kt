package com.ralnelin.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does (launcher MainActivity with PoiWApplication) under Robolectric,
 * which stands in for the device, and prints the texts of the first screen. The README's start
 * command runs this class alone.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsListsScreenWithSeededList() {
        val app = AppDriver()
        app.waitFor("test poi")
        listOf("POIW", "Open location monitor", "OV2 / CSV import (text)", "v1.0 (code 1)").forEach {
            assertTrue(it, app.has(it))
        }
        println("== First screen of MainActivity ==")
        app.allTexts().forEach(::println)
    }
}
