package com.sylavia.tv

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.sylavia.designsystem.ZoltTheme
import com.sylavia.designsystem.components.LocalDSFocusMemory
import com.sylavia.designsystem.components.LocalDSFocusRing
import com.sylavia.designsystem.components.LocalDSImageLoader
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.tv.ui.AppRoot
import com.sylavia.tv.ui.TvPlayerScreen

/**
 * Live-TV entry point. Renders the TV layout on top of the shared [TvState].
 *
 * The DesignSystem's `LocalDSFocusRing` flag is switched on for the whole tree, and
 * the per-screen focus memory is provided from [TvState]. [TvState.restoreInterfaceFocus]
 * hands focus back to the interface once the player has closed.
 */
class TvActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val env = (application as ZoltTvApp).env
        // Counted only on a fresh launch; recreation after a configuration change passes a saved
        // bundle and is skipped.
        if (savedInstanceState == null) env.updater.onAppOpened(env.appScope)
        // decodeResource can return null, so AppRoot may receive a null logo.
        val logo = BitmapFactory.decodeResource(resources, R.drawable.zolt_logo)?.asImageBitmap()
        setContent {
            val state = remember { TvState(env) }
            // One design width for the whole TV app: 1536 dp always span the screen
            // width, with the font scale pinned to 1.
            val width = resources.displayMetrics.widthPixels.coerceAtLeast(1)
            // For example, a 1920 px wide screen gives density 1.25, so 1536 dp map to exactly
            // 1920 px; the coerce keeps density above zero.
            CompositionLocalProvider(LocalDensity provides Density(width / REFERENCE_WIDTH_DP, 1f)) {
                ZoltTheme { CompositionLocalProvider(
                LocalDSImageLoader provides env.imageLoader,
                LocalStrings provides state.strings,
                LocalDSFocusRing provides true,
                LocalDSFocusMemory provides state.focusMemory,
            ) {
                // Interface first, player on top of it while something is playing.
                Box(contentAlignment = Alignment.TopStart) {
                    Box(Modifier.focusRequester(state.interfaceFocus).focusGroup(), contentAlignment = Alignment.TopStart) { AppRoot(state, logo) }

                    // Restore focus when the interface returns from the player, never
                    // before anything has been played.
                    val everPlayed = remember { mutableStateOf(false) }
                    val playing = state.playing != null
                    LaunchedEffect(playing) {
                        // Remembered across recompositions, so the first composition with nothing
                        // playing does not pull focus.
                        if (playing) everPlayed.value = true
                        else if (everPlayed.value) {
                            // Let the player leave the tree first.
                            withFrameNanos {}
                            state.restoreInterfaceFocus()
                        }
                    }

                    state.playing?.let { ch ->
                        // Keep the screen awake while the player owns the display.
                        DisposableEffect(ch) {
                            // Keyed on the channel: a channel switch clears and re-adds the flag,
                            // and it is cleared once playing becomes null.
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                        }
                        // A new channel gets a fresh player with none of the previous channel's
                        // remembered state.
                        key(ch) {
                            TvPlayerScreen(state, ch) { state.playing = null }
                        }
                    }
                }
            } } }
        }
    }
}

private const val REFERENCE_WIDTH_DP = 1536f
