/*
 * Renders design-system components in a real ComponentActivity under Robolectric with native
 * graphics, then checks what they measured or focused. The show helper builds and resumes an
 * activity, sets the Compose content and drains the main looper, so composition, layout and focus
 * callbacks have run before any assertion. Each later state change or focus request is followed by
 * idle for the same reason. One test reads text widths through onSizeChanged, and the other moves
 * focus with FocusRequesters and checks what DSFocusMemory restores.
 */
package com.sylavia.designsystem

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.components.DSFocusMemory
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.LocalDSFocusMemory
import com.sylavia.designsystem.components.dsClickable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DesignSystemTest {
    /**
     * Runs every task queued on the paused main looper, where Robolectric delivers recomposition,
     * layout and focus callbacks. Without it, state changes and focus requests would not show up
     * yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume, so its window exists before the
     * content is set.
     */
    private fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent(content = content)
            idle()
        }

    // ZoltTheme's fonts come from the Android assets: the mono face must measure every glyph alike
    // (JetBrains Mono), the sans face must not (Inter). A missing asset fails the composition.
    @Test
    fun dsTextUsesThemeFonts() {
        // Each key is the style name plus the sample's first character, so "mono" with "iiiiiiii"
        // gives "monoi". Layout fills the map through onSizeChanged.
        val widths = mutableMapOf<String, Int>()
        show {
            ZoltTheme {
                Column {
                    for ((name, style) in listOf("mono" to DSFont.mono, "sans" to DSFont.bodySemibold)) {
                        // Both samples have eight characters, one of narrow glyphs and one of wide
                        // glyphs. Equal widths mean every glyph has the same advance; differing
                        // widths mean they vary.
                        for (text in listOf("iiiiiiii", "MMMMMMMM")) {
                            DSText(text, Modifier.onSizeChanged { widths[name + text[0]] = it.width }, style)
                        }
                    }
                }
            }
        }
        // The check that the width is above zero stops the equality below from passing when
        // neither mono text was laid out. The map's text becomes the failure message.
        assertTrue(widths.toString(), widths.getValue("monoi") > 0)
        assertEquals(widths.getValue("monoi"), widths.getValue("monoM"))
        assertTrue(widths.toString(), widths.getValue("sansi") < widths.getValue("sansM"))
    }

    // The player saves the focus snapshot and restores it on return: the latest entry that is
    // still composed gets focus again, a disposed one is skipped.
    @Test
    fun focusMemoryRestoresLatestLiveEntry() {
        val memory = DSFocusMemory()
        val requesters = List(3) { FocusRequester() }
        var focused = -1
        // Composable state, so setting it to false recomposes the Column and disposes the middle
        // Box.
        var showSecond by mutableStateOf(true)
        val activity = show {
            CompositionLocalProvider(LocalDSFocusMemory provides memory) {
                Column {
                    // key(i) gives each box its own identity, so removing box 1 disposes only that
                    // box and leaves boxes 0 and 2 with their remembered state.
                    for (i in 0..2) if (i != 1 || showSecond) key(i) {
                        Box(
                            Modifier.size(20.dp).focusRequester(requesters[i])
                                .onFocusChanged { if (it.isFocused) focused = i }
                                .dsClickable(remember { MutableInteractionSource() }) {},
                        )
                    }
                }
            }
        }
        // Leave touch mode, where clickables take no focus (a remote has no touch mode).
        activity.window.decorView.requestFocusFromTouch()
        idle()
        // Idling after each request lets onFocusChanged update focused before the next step.
        fun focus(i: Int) = requesters[i].requestFocus().also { idle() }
        focus(0)
        focus(1)
        // The snapshot is taken while box 1 holds focus, after box 0 had it. Box 2 gets focus only
        // afterwards, so it is not in the snapshot.
        val snapshot = memory.snapshot()
        focus(2)
        assertEquals(2, focused)
        showSecond = false
        idle()
        // Box 1, the newest entry in the snapshot, is disposed by now, so restore has to pass over
        // it.
        assertTrue(memory.restore(snapshot))
        idle()
        // Focus lands on box 0, not on box 2, which held focus when restore ran. This shows that
        // restore goes by the snapshot and not by the current focus.
        assertEquals(0, focused)
    }
}
