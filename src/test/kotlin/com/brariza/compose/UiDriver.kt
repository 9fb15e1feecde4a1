/*
 * Test helper: drives the app's Compose screens under Robolectric through their semantics, as a
 * user would: reads the texts on screen (dialogs included), clicks and types. Main-looper work is
 * run while waiting, so network replies handed to Dispatchers.Main are applied.
 */
package com.brariza.compose

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

object UiDriver {
    private val roots = mutableListOf<ViewRootForTest>()

    /**
     * Call before the activity is created, so every Compose root (dialogs too) is seen. It also
     * drops the view-model factory that AndroidX keeps as a static for the first Application (in
     * one JVM each test has its own Application), and ties frames to the looper clock: otherwise
     * Robolectric runs each requested frame at once, and an endless animation (snow, a progress
     * indicator) never lets the looper go idle.
     */
    fun install() {
        ShadowChoreographer.setPaused(true)
        // FileProvider keeps the folders it resolved for the first test's data folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    /** Every MediaPlayer the app creates from here on, each with a 200 ms sound. */
    fun mediaPlayers(): MutableList<ShadowMediaPlayer> {
        val created = CopyOnWriteArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, s -> created.add(s) }
        return created
    }

    /**
     * Runs the main looper for ms of its clock (recomposition, posted results), then lays out every
     * root: Compose measures changed content (an opened pane, a dialog, new list items) in its draw
     * pass, which Robolectric does not run.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        repeat(2) {
            live().forEach { it.view.requestLayout(); it.measureAndLayoutForTest() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /** Waits in real time (background threads run) until cond holds, failing after timeoutMs. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    private fun live() = roots.filter { it.view.isAttachedToWindow }

    private fun walk(n: SemanticsNode, out: MutableList<SemanticsNode>) {
        out.add(n)
        n.children.forEach { walk(it, out) }
    }

    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        live().forEach { walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode, out) }
        return out
    }

    private fun textsOf(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    fun texts(): List<String> = nodes(merged = false).flatMap { textsOf(it) }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil("\"$text\"", timeoutMs) { shows(text) }

    /** The node with text that pred accepts, waited for while it is not (yet) on screen. */
    private fun find(text: String, pred: (SemanticsNode) -> Boolean): SemanticsNode {
        fun get() = nodes().firstOrNull { n -> pred(n) && textsOf(n).any { it.contains(text) } }
        waitUntil("a node with \"$text\"") { get() != null }
        return get()!!
    }

    fun isEnabled(text: String) =
        find(text) { it.config.getOrNull(SemanticsActions.OnClick) != null }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Clicks the enabled node with text, as a user can (a disabled one still carries the action). */
    fun click(text: String) {
        find(text) { it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsProperties.Disabled) == null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled label. */
    fun type(label: String, value: String) {
        find(label) { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
