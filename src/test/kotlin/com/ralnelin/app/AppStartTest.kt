package com.ralnelin.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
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
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherShowsListsScreenWithSeededList() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("test poi").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("POIW").assertIsDisplayed()
        rule.onNodeWithText("Open location monitor").assertIsDisplayed()
        rule.onNodeWithText("OV2 / CSV import (text)").assertIsDisplayed()
        rule.onNodeWithText("v1.0 (code 1)").assertIsDisplayed()

        println("== First screen of MainActivity ==")
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
    }
}
