package com.sylavia.tv.ui

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.sylavia.android.platform.player.Media3PlayerEngine
import com.sylavia.android.platform.player.SubtitleOverlay
import com.sylavia.core.player.PlaybackState
import com.sylavia.core.player.videoFrameSize
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.PlayerRequest
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.qualityLabels
import com.sylavia.tv.TvState
import kotlinx.coroutines.delay

/** How long the HUD lingers after the last interaction. */
private const val HUD_TIMEOUT_MS = 4_000L

/**
 * These are the playback rates offered by the speed panel, with 1.0f as normal speed.
 */
private val availableSpeeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/**
 * Fullscreen TV player: video with subtitle overlay, an auto-hiding [Hud]
 * driven by a tick counter, edge-anchored panels and a d-pad key handler.
 */
@Composable
fun TvPlayerScreen(state: TvState, request: PlayerRequest, onClose: () -> Unit) {
    val strings = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine is created once per composition of this screen and is released in onDispose
    // below.
    val engine = remember { Media3PlayerEngine(context, "SylaVia/0.1.9 (Android TV)") }
    // remember has no keys, so the model keeps the first request and state for as long as this
    // screen stays composed.
    val model = remember {
        PlayerViewModel(
            request = request,
            engine = engine,
            cache = state.env.cacheManager,
            scope = scope,
            sync = state.env.sync,
            onProgressPersisted = { state.watchProgressVersion++ },
            isPro = { state.env.sync.isPro() },
        )
    }

    // Release the player when the screen leaves composition.
    DisposableEffect(Unit) {
        // The preferences are copied out before the model is released, and the engine is released
        // after the model that was built on it. The progress version is bumped last so readers of
        // watch progress refresh once the screen is gone.
        onDispose {
            state.audioLangPref = model.audioLangPref
            state.audioDescPref = model.preferAudioDescription
            model.release()
            engine.release()
            state.watchProgressVersion++
            state.env.mirror.clearMedia()
        }
    }

    // Timeline controls only for resumable media with a known duration.
    val showTimeline = model.resumable && model.duration > 0
    // Without a timeline, the seek buttons and the speed control are dropped and play/pause is the
    // only center control.
    val centerControls = if (showTimeline) {
        listOf(HudControl.Back, HudControl.PlayPause, HudControl.Forward)
    } else {
        listOf(HudControl.PlayPause)
    }
    val bottomControls = if (showTimeline) {
        listOf(HudControl.Speed, HudControl.Options)
    } else {
        listOf(HudControl.Options)
    }

    // This counter exists only to re-key the auto-hide effect. Its value is never read for
    // anything else.
    var hudTick by remember { mutableIntStateOf(0) }
    var hudVisible by remember { mutableStateOf(true) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var selected by remember { mutableStateOf<HudSelection?>(null) }
    var scrubFraction by remember { mutableStateOf<Double?>(null) }

    val focusRequester = remember { FocusRequester() }
    // This is remembered once so every handler gets the same lambda. It bumps the tick even when
    // the HUD is already visible, which restarts the countdown.
    val poke = remember {
        {
            hudVisible = true
            hudTick++
        }
    }

    // Auto-hide: any interaction re-ticks, restarting the countdown. An open
    // panel or a timeline selection keeps the HUD up.
    LaunchedEffect(hudTick, model.playbackState) {
        val playing =
            model.playbackState is PlaybackState.Playing ||
                model.playbackState is PlaybackState.Paused
        // While the timeline row is selected, the HUD stays up so scrubbing is not cut off by the
        // timeout.
        if (playing && panel == null && selected?.row != HudRow.Timeline) {
            delay(HUD_TIMEOUT_MS)
            hudVisible = false
            selected = null
            scrubFraction = null
        }
    }

    val onBack: () -> Unit = {
        handleTvPlayerBack(
            poke,
            model,
            onClose,
            panel,
            { newPanel -> panel = newPanel },
            focusRequester,
            selected,
            { newSelection -> selected = newSelection },
            { visible -> hudVisible = visible },
            { fraction -> scrubFraction = fraction },
        )
    }

    BackHandler(onBack = onBack)

    // Focus the key sink whenever no panel is open, and reclaim it a frame
    // after it is lost.
    LaunchedEffect(panel) {
        // When a panel closes, focus returns to this box so d-pad keys reach handleTvPlayerKey
        // again.
        if (panel == null) runCatching { focusRequester.requestFocus() }
    }
    var playerHasFocus by remember { mutableStateOf(false) }
    // This waits one frame before taking focus back, so a move that returns focus within that
    // frame does not trigger a second request.
    LaunchedEffect(playerHasFocus) {
        if (playerHasFocus) return@LaunchedEffect
        withFrameNanos { }
        // runCatching guards against requestFocus throwing when the requester is not attached to a
        // node at that moment.
        if (!playerHasFocus) runCatching { focusRequester.requestFocus() }
    }

    // onFocusChanged sits ahead of focusable, so hasFocus reflects this box or any focused child.
    // That keeps a focused panel from counting as lost focus.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onFocusChanged { playerHasFocus = it.hasFocus }
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent {
                handleTvPlayerKey(
                    it,
                    model,
                    poke,
                    showTimeline,
                    centerControls,
                    bottomControls,
                    selected,
                    { row -> selected = row },
                    scrubFraction,
                    { fraction -> scrubFraction = fraction },
                    panel,
                    { newPanel -> panel = newPanel },
                    hudVisible,
                    { visible -> hudVisible = visible },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Video + subtitle overlay.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            val (frameWidth, frameHeight) =
                videoFrameSize(
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    videoSize = model.videoSize,
                    mode = model.aspectMode,
                )
            // The frame size may exceed the viewport for cropping aspect modes. unbounded
            // wrapContentSize lets requiredSize overflow the box while staying centered instead of
            // being clamped.
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).also { engine.attach(it) }
                },
                modifier = Modifier
                    .wrapContentSize(unbounded = true)
                    .requiredSize(frameWidth.dp, frameHeight.dp),
                onRelease = { engine.attach(null) },
            )
            // For example, a 2133x1200 frame in a 1920x1080 viewport gives a 1920x1080 overlay, so
            // cues stay on screen even when the video is cropped.
            SubtitleOverlay(
                engine = engine,
                // Clamped to the viewport.
                modifier =
                    Modifier.requiredSize(
                        minOf(frameWidth, maxWidth.value).dp,
                        minOf(frameHeight, maxHeight.value).dp,
                    ),
            )
        }

        // Loading / error / rebuffer indicator.
        when (val playbackState = model.playbackState) {
            PlaybackState.Loading ->
                DSSpinner(Modifier.align(Alignment.Center), size = 40.dp)
            is PlaybackState.Error ->
                Column(
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .width(420.dp)
                            .clip(RoundedCornerShape(DSRadius.modal))
                            .background(DSColor.surfaceSidebar)
                            .padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    DSIcon(
                        ZoltIcons.exclamationmarkTriangle,
                        size = 22f,
                        color = DSColor.errorText,
                    )
                    DSText(
                        text = playbackState.message.errorText(strings),
                        style = DSFont.bodySemibold,
                    )
                }
            else -> if (model.isRebuffering) {
                DSSpinner(Modifier.align(Alignment.Center), size = 40.dp)
            }
        }

        // Quality fallback notice.
        model.qualityFallback?.let { (from, to) ->
            val labels = qualityLabels(model.qualityVariants, strings)
            // A variant id missing from the labels shows as "—" rather than failing.
            DSText(
                text = strings.qualityFallbackNotice(labels[from.contentId] ?: "—", labels[to.contentId] ?: "—"),
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 40.dp)
                        .background(
                            Color.Black.copy(alpha = 0.7f),
                            RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                style = DSFont.body,
                color = Color.White,
                maxLines = 1,
            )
        }

        // HUD; always shown until playback is ready.
        val playbackReady =
            model.playbackState is PlaybackState.Playing ||
                model.playbackState is PlaybackState.Paused
        // Before playback is ready, the HUD shows regardless of hudVisible, so the auto-hide
        // cannot blank the loading or error screen.
        AnimatedVisibility(
            visible = hudVisible || !playbackReady,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Hud(model, showTimeline, playbackReady, centerControls, bottomControls, selected, scrubFraction)
        }

        // Edge-anchored panels.
        val retake: () -> Unit =
            {
                panel = null
                runCatching { focusRequester.requestFocus() }
            }
        // Only the speed panel gets retake, which clears the panel and takes focus back. Any other
        // panel value draws nothing.
        when (panel) {
            PlayerPanel.Tracks -> {
                TracksPanel(model, Modifier.align(Alignment.CenterEnd))
            }
            PlayerPanel.Speed -> {
                SpeedPanel(model, Modifier.align(Alignment.CenterEnd), retake)
            }
            else -> Unit
        }
    }
}
