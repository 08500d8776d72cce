package com.ralnelin.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Drives MainActivity as a person would, through the semantics that Compose hands to
 * accessibility. The app runs with its own dispatchers on Robolectric's main looper, which the
 * driver advances frame by frame, so every coroutine resumes where it would on a device.
 */
internal class AppDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: MainActivity

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    private fun SemanticsNode.descriptions(): List<String> =
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and [content description] on the screen, in layout order. */
    fun allTexts(): List<String> = nodes().flatMap { node -> node.texts() + node.descriptions().map { "[$it]" } }

    fun has(text: String): Boolean = nodes().any { text in it.texts() }

    fun count(text: String): Int = nodes().count { text in it.texts() }

    /**
     * Advances the main looper by a few frames, each with the measure and layout pass that a
     * device's drawing would run. Tasks due in a frame are run one by one up to a cap, since an
     * open popup posts anew every time it runs.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() = repeat(5) {
        val looper = shadowOf(Looper.getMainLooper())
        var ran = 0
        while (!looper.isIdle && ran++ < 200) looper.runOneTask()
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
    }

    /** Advances frames until the condition holds; work on other threads gets real time too. */
    fun waitUntil(what: String, timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what in ${allTexts()}")
            idle()
            Thread.sleep(5)
        }
    }

    fun waitFor(text: String) = waitUntil("\"$text\"") { has(text) }

    fun gone(text: String) = waitUntil("\"$text\" to go") { !has(text) }

    private fun find(what: String, index: Int, match: (SemanticsNode) -> Boolean): SemanticsNode {
        waitUntil(what) { nodes().count(match) > index }
        return nodes().filter(match)[index]
    }

    private fun act(node: SemanticsNode, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        checkNotNull(node.config.getOrNull(action)?.action) { "no $action on ${node.texts()}" }()
        idle()
    }

    fun click(text: String, index: Int = 0) =
        act(find("\"$text\"", index) { text in it.texts() && SemanticsActions.OnClick in it.config }, SemanticsActions.OnClick)

    fun clickDescription(description: String, index: Int = 0) =
        act(find("[$description]", index) { description in it.descriptions() && SemanticsActions.OnClick in it.config }, SemanticsActions.OnClick)

    /** Clicks the index-th checkbox or switch. */
    fun toggle(index: Int = 0) =
        act(find("toggle $index", index) { SemanticsProperties.ToggleableState in it.config }, SemanticsActions.OnClick)

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Replaces the text of the field that shows label (or this text). */
    fun type(label: String, value: String) {
        val field = find("field \"$label\"", 0) { label in it.texts() && SemanticsActions.SetText in it.config }
        checkNotNull(field.config[SemanticsActions.SetText].action)(AnnotatedString(value))
        idle()
    }
}

/** Builds OV2 bytes: a type byte, a little-endian size that counts the 5 header bytes, a payload. */
internal fun ov2Record(type: Int, payload: ByteArray, size: Int = payload.size + 5): ByteArray =
    ByteBuffer.allocate(5 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        .put(type.toByte()).putInt(size).put(payload).array()

internal fun ov2Poi(name: String, lat: Double, lon: Double): ByteArray = ov2Record(
    2,
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        .putInt((lon * 100_000).roundToInt()).putInt((lat * 100_000).roundToInt()).array() +
        name.toByteArray() + 0
)

/** The app's container once PoiWApplication has seeded the bundled list. */
internal fun seededContainer(): AppContainer = runBlocking {
    val container = ApplicationProvider.getApplicationContext<PoiWApplication>().container
    withTimeout(10_000) {
        container.poiListRepository.observeAll().first { lists -> lists.any { it.lastImportedAt != null } }
    }
    container
}

/** The texts of the overlay windows that are shown now. */
internal fun overlayTexts(): List<String> = Shadow.extract<ShadowWindowManagerImpl>(
    ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WINDOW_SERVICE)
).views.flatMap { root ->
    val texts = mutableListOf<String>()
    fun walk(view: View) {
        if (view is TextView) texts += view.text.toString()
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(root)
    texts
}

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits up to two seconds for work that runs on other threads and posts to the main looper. */
internal fun eventually(check: () -> Boolean): Boolean {
    repeat(100) {
        idleMain()
        if (check()) return true
        Thread.sleep(20)
    }
    return false
}
