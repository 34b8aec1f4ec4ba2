package com.sylavia.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Plays the host's part for a run of the app under Robolectric: launches [TvActivity] (the
 * application, ZoltTvApp, is already up), sends remote keys and typed text as a TV remote and
 * keyboard would, lets the main looper and the frame clock run between steps, and reads or saves
 * what the window shows.
 */
class TvDriver {
    val activity: TvActivity = run {
        // A TV has no touch screen: its windows start out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Frames follow the clock, one each 16 ms, as a display's vsync does.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        Robolectric.buildActivity(TvActivity::class.java).setup().get()
    }

    /** Runs the main looper, frames and the app's background work for about [millis] of real time. */
    fun settle(millis: Long = 600) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The frame's layout pass, which the display would run before drawing the window.
            windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
            Thread.sleep(4)
        } while (System.currentTimeMillis() < end)
    }

    /** Presses and releases a remote key (down and up, [held] down long enough to repeat), then settles. */
    fun press(keyCode: Int, meta: Int = 0, held: Boolean = false) {
        // As the window does with a key that finds no focused view: focus the first one.
        if (activity.window.decorView.findFocus() == null) activity.window.decorView.requestFocus(View.FOCUS_DOWN)
        send(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta))
        // A held key: the system repeats its key-down before the release.
        if (held) send(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 1, meta))
        send(KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta))
        settle()
    }

    /** Types [text] into the field being edited, key by key. */
    fun type(text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .forEach(::send)
        settle()
    }

    /**
     * Replays one step of a key script: a key name (UP, DOWN, LEFT, RIGHT, OK, ENTER, BACK, ESCAPE,
     * MENU, CTRL+F, or any KEYCODE_ name without its prefix), `hold:KEY` (a long press), `text:…`
     * typed text, or `wait:ms`.
     */
    fun step(token: String) {
        when {
            token.startsWith("text:") -> type(token.removePrefix("text:"))
            token.startsWith("wait:") -> settle(token.removePrefix("wait:").toLong())
            token.startsWith("hold:") -> press(keyCode(token.removePrefix("hold:")), held = true)
            token.equals("CTRL+F", ignoreCase = true) -> press(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
            else -> press(keyCode(token))
        }
    }

    /** The texts the window shows now, in layout order. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        windows().flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** The texts of the focused element, or null when nothing has focus. */
    fun focused(): String? {
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) node else node.children.firstNotNullOfOrNull(::find)
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        return windows().asReversed().flatMap(::composeRoots).firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
            ?.let { texts(it).joinToString(" ") }
    }

    /** Settles until [text] shows, for up to [millis]; true when it did. */
    fun awaitText(text: String, millis: Long = 15_000): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (texts().any { text in it }) return true
            settle(200)
        }
        return false
    }

    /** Draws the screen (the activity's window, then the popups and dialogs over it) into [file] as a PNG. */
    fun screenshot(file: File) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val at = IntArray(2)
        windows().forEach { view ->
            view.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** A 1280 × 720 TV screen. */
        const val SCREEN = "w1280dp-h720dp-land-television-mdpi"
    }

    /** Sends a key to the top window (a focusable popup or dialog when one is open), as the system does. */
    private fun send(event: KeyEvent) {
        val top = windows().last()
        if (top == activity.window.decorView) activity.dispatchKeyEvent(event) else top.dispatchKeyEvent(event)
    }

    /** The app's windows, bottom to top. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }.ifEmpty { listOf(activity.window.decorView) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun keyCode(name: String): Int = when (name.uppercase()) {
        "OK", "CENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
        "UP", "DOWN", "LEFT", "RIGHT" -> KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name.uppercase())
        else -> KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
    }.also { require(it != KeyEvent.KEYCODE_UNKNOWN) { "unknown key: $name" } }
}
