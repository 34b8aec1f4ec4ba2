/*
 * Plays video full screen on a TV and turns remote-control keys into a small cursor model over an
 * auto-hiding HUD. The main composable creates a Media3 engine and a PlayerViewModel once, and
 * holds the HUD visibility, cursor selection, pending scrub target and open panel as Compose
 * state. Each key event passes those values and their setters to handleTvPlayerKey, which wraps
 * them in a fresh TvPlayerScreenKeyHandler that reads and writes them. System back goes through
 * handleTvPlayerBack, which closes a panel first, then clears the selection, then leaves. Hud
 * draws from the same state, and the tracks or speed panel is anchored to the right edge, with
 * focus handed back to the root box when a panel closes so that keys keep reaching the handler.
 */
package com.sylavia.tv.ui

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.sylavia.android.platform.player.Media3PlayerEngine
import com.sylavia.android.platform.player.SubtitleOverlay
import com.sylavia.core.player.MediaTrack
import com.sylavia.core.player.PlaybackState
import com.sylavia.core.player.VideoAspectMode
import com.sylavia.core.player.videoFrameSize
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSSkipIcon
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.PlayerRequest
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.presentation.aspectLabel
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import com.sylavia.presentation.qualityLabels
import com.sylavia.tv.TvState
import kotlinx.coroutines.delay

/** How long the HUD lingers after the last interaction. */
private const val HUD_TIMEOUT_MS = 4_000L

/**
 * The speed panel lists these in order and marks a row only when it equals model.playbackRate
 * exactly, so a rate outside this list shows no checkmark and gives no row initial focus.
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
    // Created once for this composition and kept across recompositions; it is released in the
    // dispose block below, after the view model.
    val engine = remember { Media3PlayerEngine(context, "SylaVia/0.1.9 (Android TV)") }
    // remember has no keys, so a later change to request or state does not rebuild the model. Each
    // progress change bumps state.watchProgressVersion, and saving progress is allowed only while
    // the sync hooks report isPro.
    val model = remember {
        PlayerViewModel(
            request = request,
            engine = engine,
            cacheManager = state.env.cacheManager,
            scope = scope,
            syncHooks = state.env.sync,
            onWatchProgressChanged = { state.watchProgressVersion++ },
            canSaveProgress = { state.env.sync.isPro },
        )
    }
    // The top bar's mute silences the engine without touching the stored volume.
    LaunchedEffect(state.muted) { engine.setVolume(if (state.muted) 0f else model.volume) }

    // Release the player when the screen leaves composition.
    DisposableEffect(Unit) {
        // The preferences are copied out before model.release() so they hold the last values the
        // model had. The model is released before the engine it drives, and the progress counter
        // is bumped once more after release.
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
    // With a timeline the center row is Back, PlayPause, Forward, with PlayPause at index 1.
    // Without one it is PlayPause alone at index 0. enterRow uses indexOf, so it lands on
    // play/pause in both cases.
    val centerControls = if (showTimeline) {
        listOf(HudControl.Back, HudControl.PlayPause, HudControl.Forward)
    } else {
        listOf(HudControl.PlayPause)
    }
    // Speed is offered only with a timeline, so media without a known duration gets only the
    // Options pill.
    val bottomControls = if (showTimeline) {
        listOf(HudControl.Speed, HudControl.Options)
    } else {
        listOf(HudControl.Options)
    }

    // Only changes to this value matter. Each bump relaunches the auto-hide effect and so restarts
    // its countdown.
    var hudTick by remember { mutableIntStateOf(0) }
    var hudVisible by remember { mutableStateOf(true) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var selected by remember { mutableStateOf<HudSelection?>(null) }
    // Pending timeline target in seconds, written by the key handler's left/right scrubbing and
    // applied by activate on select. null means no scrub is pending.
    var scrubFraction by remember { mutableStateOf<Double?>(null) }

    val focusRequester = remember { FocusRequester() }
    // Shows the HUD and bumps the tick. The lambda's last expression is a postfix increment, so it
    // returns the old tick as an Int, which is why the handlers take () -> Int.
    val poke = remember {
        {
            hudVisible = true
            hudTick++
        }
    }

    // Auto-hide: any interaction re-ticks, restarting the countdown. An open
    // panel or a timeline selection keeps the HUD up.
    LaunchedEffect(hudTick, model.playbackState) {
        // Paused counts as ready, so the HUD also hides during a pause. In Loading or Error the
        // effect returns without hiding, and the AnimatedVisibility below keeps the HUD up in any
        // case.
        val playing =
            model.playbackState is PlaybackState.Playing ||
                model.playbackState is PlaybackState.Paused
        // panel and selected are read only when the effect starts. Pressing Menu pokes and opens
        // Tracks in the same event, so the relaunch already sees the panel and skips the
        // countdown.
        if (playing && panel == null && selected?.row != HudRow.Timeline) {
            // A new tick cancels this delay and starts over. A key at 0 s and another at 3 s hide
            // the HUD at 7 s, and hiding also drops the selection and any pending scrub.
            delay(HUD_TIMEOUT_MS)
            hudVisible = false
            selected = null
            scrubFraction = null
        }
    }

    // Forwards the current state values plus setters. The values are captured at this composition
    // and refreshed on the next one.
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

    // System back lands here. The key sink's onKeyEvent consumes Back only while a panel is open
    // (see handleTvPlayerKey), so with no panel the back press falls through to this handler.
    BackHandler(onBack = onBack)

    // Focus the key sink whenever no panel is open, and reclaim it a frame
    // after it is lost.
    LaunchedEffect(panel) {
        // requestFocus throws when the requester is not yet attached to a modifier, so a failed
        // request is swallowed rather than crashing the effect.
        if (panel == null) runCatching { focusRequester.requestFocus() }
    }
    // Set from hasFocus, which is also true while a child such as a panel row holds focus. It
    // turns false only when focus leaves the whole box.
    var playerHasFocus by remember { mutableStateOf(false) }
    LaunchedEffect(playerHasFocus) {
        // Waiting one frame lets a focus move that passes briefly through no owner settle. Focus
        // is taken back only if the box still lacks it after that frame.
        if (playerHasFocus) return@LaunchedEffect
        withFrameNanos { }
        if (!playerHasFocus) runCatching { focusRequester.requestFocus() }
    }

    // onFocusChanged sits before focusRequester and focusable so it observes this focusable's
    // state. The box is the key sink whose onKeyEvent sees keys that focused children do not
    // consume.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onFocusChanged { playerHasFocus = it.hasFocus }
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent {
                // Returning true consumes the key. false lets it continue to default focus
                // navigation, which is how a panel's rows get d-pad moves.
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
            // Computes the video frame in dp values from the container size, the video size and
            // the aspect mode. The frame may be larger than the container.
            val (frameWidth, frameHeight) =
                videoFrameSize(
                    containerWidth = maxWidth.value,
                    containerHeight = maxHeight.value,
                    video = model.videoSize,
                    mode = model.aspectMode,
                )
            // factory runs once and binds the new surface to the engine. onRelease detaches it
            // with null when the view goes away. wrapContentSize(unbounded = true) plus
            // requiredSize keep an oversized frame at its size, centered, instead of squeezing it
            // to the constraints.
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).also { engine.attach(it) }
                },
                modifier = Modifier
                    .wrapContentSize(unbounded = true)
                    .requiredSize(frameWidth.dp, frameHeight.dp),
                onRelease = { engine.attach(null) },
            )
            // With a 1920-wide container and a 2400-wide frame, the overlay is 1920 wide, so cues
            // are laid out within the visible screen.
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
            // Loading shows a spinner and Error shows a message card. Every other state shows a
            // spinner only while the model reports rebuffering.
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
                    // The raw error message is mapped to a friendly string by errorText.
                    DSText(
                        text = errorText(playbackState.message, strings),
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
            // Labels are looked up by contentId. A variant with no label renders as an em dash
            // instead of failing.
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
        // Forced visible until playback is Playing or Paused, so the title and controls stay on
        // screen during loading and errors.
        AnimatedVisibility(
            visible = hudVisible || !playbackReady,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Hud receives playbackReady as its showCenter flag, so the center buttons appear only
            // once playback is ready. The timeline follows showTimeline.
            Hud(model, showTimeline, playbackReady, centerControls, bottomControls, selected, scrubFraction)
        }

        // Edge-anchored panels.
        val retake: () -> Unit =
            {
                panel = null
                runCatching { focusRequester.requestFocus() }
            }
        // Panels are composed after the HUD so they draw on top. Tracks has no close callback and
        // closes through Back, while Speed closes itself after a pick through retake, which also
        // returns focus to the key sink.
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

/**
 * Variant driven by an externally built PlayerViewModel and flags. It keeps its own HUD, panel,
 * selection and scrub state, applies the panel/selection/exit back order, and draws only the open
 * side panel inside a focusable box.
 */
@Composable
fun TvPlayerScreen(
    model: PlayerViewModel,
    tracksAvailable: Boolean,
    showSpeed: Boolean,
    showTimeline: Boolean,
    onPanelDismissed: () -> Unit,
    onBack: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // Starts hidden here, whereas the other overload starts with the HUD shown.
    var hudVisible by remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var selection by remember { mutableStateOf<HudSelection?>(null) }
    var scrubTarget by remember { mutableStateOf<Double?>(null) }

    // Both lists contain PlayPause: the full seeking row when tracks are available, otherwise
    // play/pause alone.
    val centerControls = if (tracksAvailable) HudControl.Center else HudControl.NoTracksFallback
    val bottomControls = HudControl.bottom(showSpeed)

    // Changing the selection always drops a pending timeline scrub.
    fun select(newSelection: HudSelection?) {
        selection = newSelection
        scrubTarget = null
    }

    // Back closes an open panel first, then clears the HUD, and only then leaves the screen.
    BackHandler {
        // A panel always wins. Closing it reports the dismissal to the caller and pulls focus back
        // to this box.
        if (panel != null) {
            panel = null
            onPanelDismissed()
            runCatching { focusRequester.requestFocus() }
        } else if (selection == null && (!hudVisible ||
                model.playbackState != PlaybackState.Playing &&
                model.playbackState != PlaybackState.Paused)
        ) {
            // && binds tighter than ||, so this exits when nothing is selected and either the HUD
            // is hidden or playback is neither Playing nor Paused. A back press while loading
            // therefore leaves at once.
            onBack()
        } else {
            // Otherwise it clears the cursor and hides the HUD, so the next back press with
            // playback ready exits.
            select(null)
            hudVisible = false
        }
    }

    // Timeline falls through to the bottom list, but activate handles Timeline before ever calling
    // this.
    fun controlsOf(row: HudRow): List<HudControl> =
        if (row == HudRow.Center) centerControls else bottomControls

    // The index is used directly, so it must be within the row's list. The key paths clamp it with
    // coerceIn.
    fun activate(target: HudSelection) {
        when (target.row) {
            HudRow.Timeline -> {
                val position = scrubTarget
                if (position != null) {
                    model.seek(position)
                    scrubTarget = null
                }
            }
            else -> when (controlsOf(target.row)[target.index]) {
                // Back and Forward move ten seconds, matching the skip icons drawn by
                // CenterButton.
                HudControl.Back -> model.skip(-10.0)
                HudControl.PlayPause -> model.togglePlayPause()
                HudControl.Forward -> model.skip(10.0)
                HudControl.Speed -> {
                    // The cursor is cleared before a panel opens, so closing the panel returns to
                    // a HUD with nothing selected.
                    select(null)
                    panel = PlayerPanel.Speed
                }
                HudControl.Options -> {
                    select(null)
                    panel = PlayerPanel.Tracks
                }
            }
        }
    }

    // The timeline row sits between the center and bottom rows when it is shown.
    fun rowAbove(row: HudRow): HudRow? = when (row) {
        HudRow.Timeline -> HudRow.Center
        HudRow.Center -> null
        // With the timeline hidden, up from Bottom skips straight to Center.
        HudRow.Bottom -> if (showTimeline) HudRow.Timeline else HudRow.Center
    }

    fun rowBelow(row: HudRow): HudRow? = when (row) {
        HudRow.Timeline -> HudRow.Bottom
        // With the timeline hidden, down from Center skips straight to Bottom. Center has no row
        // above and Bottom none below.
        HudRow.Center -> if (showTimeline) HudRow.Timeline else HudRow.Bottom
        HudRow.Bottom -> null
    }

    // Entering the center row lands on play/pause; other rows start at their first control.
    fun enterRow(row: HudRow) {
        // Both center lists contain PlayPause, so this is index 1 with seeking and 0 without.
        select(HudSelection(row, if (row == HudRow.Center) centerControls.indexOf(HudControl.PlayPause) else 0))
    }

    // The focusable box is where focus returns when the panel's onClose runs.
    Box(modifier = Modifier.fillMaxSize().focusRequester(focusRequester).focusable()) {
        val current = panel
        if (current != null) {
            PlayerSidePanel(
                panel = current,
                model = model,
                onClose = {
                    runCatching { focusRequester.requestFocus() }
                    panel = null
                },
            )
        }
    }
}

// Visible-control counts per row, honoring `showSpeed`.
private fun HudRow.count(tracksAvailable: Boolean, showSpeed: Boolean): Int = when (this) {
    // The timeline counts as a single selectable item.
    HudRow.Timeline -> 1
    HudRow.Center -> if (tracksAvailable) HudControl.Center.size else HudControl.NoTracksFallback.size
    HudRow.Bottom -> HudControl.bottom(showSpeed).size
}

/**
 * maxOf keeps the range valid for an empty row, because coerceIn throws when max is below min.
 * With a count of 0, last is -1, the range becomes 0..0 and the index becomes 0.
 */
private fun HudSelection.clamp(tracksAvailable: Boolean, showSpeed: Boolean): HudSelection {
    val last = row.count(tracksAvailable, showSpeed) - 1
    return copy(index = index.coerceIn(0, maxOf(0, last)))
}

/**
 * Plain-text glyph per control. PlayPause shows the pause glyph while playing.
 */
private fun HudControl.glyph(playing: Boolean): String = when (this) {
    HudControl.Back -> "⏪"
    HudControl.Forward -> "⏩"
    HudControl.PlayPause -> if (playing) "⏸" else "⏯"
    HudControl.Speed -> "⚡"
    HudControl.Options -> "☰"
}

// MARK: - Side panels

private data class Choice(val label: String, val isSelected: Boolean, val action: () -> Unit)

// Label and level shown by a transient overlay.
private data class Feedback(val label: String, val value: Float)

/**
 * Right-hand panel of selectable choices over a full-screen backdrop. A click on the backdrop
 * calls onClose, and the first selected choice, or row 0 if none is selected, receives initial
 * focus.
 */
@Composable
private fun PlayerPanelScaffold(title: String, choices: List<Choice>, width: Dp, onClose: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    /**
     * Computed once per composition of the scaffold, so later selection changes do not move the
     * initial focus. An index of -1 becomes 0.
     */
    val selectedIndex = remember { choices.indexOfFirst { it.isSelected }.coerceAtLeast(0) }
    /**
     * With an empty choice list no row carries the requester, so the request throws and
     * runCatching swallows it.
     */
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Panel floats over the screen rather than pushing it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Composed first so the column sits above it. Only taps outside the column reach this
        // dismiss click.
        Spacer(modifier = Modifier.fillMaxSize().clickable(onClick = onClose)) // click outside to dismiss
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(width)
                .background(Color.Black.copy(alpha = 0.72f))
                .pointerInput(Unit) { detectTapGestures { } } // swallow taps so they don't hit the backdrop
                .padding(24.dp),
        ) {
            Text(title, color = DSColor.textPrimary, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(16.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The requester goes on exactly one row, the one at selectedIndex.
                items(choices.size) { index ->
                    val choice = choices[index]
                    ModalButton(
                        label = choice.label,
                        isSelected = choice.isSelected,
                        onClick = choice.action,
                        modifier = if (index == selectedIndex) Modifier.focusRequester(focusRequester) else Modifier,
                    )
                }
            }
        }
    }
}

@Composable
private fun ModalButton(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()

    // Focus outranks selection: a focused row shows the accent tint even when it is also selected.
    val background = when {
        focused -> DSColor.accentStart.copy(alpha = 0.30f)
        isSelected -> Color.White.copy(alpha = 0.14f)
        else -> Color.Transparent
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .background(background)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .then(if (locked) Modifier.alpha(0.5f) else Modifier),
    ) {
        Text(label, color = DSColor.textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (isSelected) {
            Spacer(Modifier.width(8.dp))
            // A label ending in a checkmark gets the end accent for its pill, and any other label
            // gets the start accent.
            val pillTint = if (label.endsWith("✓")) DSColor.accentEnd else DSColor.accentStart
            Box(
                modifier = Modifier
                    .background(pillTint.copy(alpha = 0.5f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            ) {
                // The pill appears only for selected rows and reads LOCKED instead of ON when
                // locked.
                Text(
                    if (locked) "🔒 LOCKED" else "ON",
                    color = DSColor.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// The heads-up display: the title and subtitle block, the centre and bottom control rows, and the
// timeline with its clock text.

@Composable
private fun Hud(
    viewModel: PlayerViewModel,
    showTime: Boolean,
    showCenter: Boolean,
    centerControls: List<HudControl>,
    bottomControls: List<HudControl>,
    selection: HudSelection?,
    scrubPosition: Double?,
) {
    val strings = LocalStrings.current
    // Compared by equality with Playing, so Paused and every other state show the play icon.
    val isPlaying = viewModel.playbackState == PlaybackState.Playing
    // The two weighted spacers split the free height evenly, which centers the control row
    // vertically between the top and bottom gradient blocks.
    Column(Modifier.fillMaxSize()) {
        // 副标题：footnote + textTertiary；标题：seriesTitle
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent)))
                .padding(start = 40.dp, top = 28.dp, end = 40.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The subtitle line is omitted when null, leaving only the single-line title.
            viewModel.subtitle?.let { DSText(it, style = DSFont.footnote, color = DSColor.textTertiary) }
            DSText(viewModel.title, style = DSFont.seriesTitle, maxLines = 1)
        }
        Spacer(Modifier.weight(1f))

        if (showCenter) {
            Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(30.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each button is highlighted when the cursor is on the Center row at that index.
                centerControls.forEachIndexed { idx, control -> CenterButton(control, isHudSelected(selection, HudRow.Center, idx), isPlaying) }
            }
        }
        Spacer(Modifier.weight(1f))

        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                .padding(start = 40.dp, top = 40.dp, end = 40.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The bar is anchored, with a thumb and time label, only while the cursor sits on the
            // Timeline row.
            if (showTime) TimeBar(viewModel, selection?.row == HudRow.Timeline, scrubPosition)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Elapsed and total time, for example 1:02:05 / 1:45:00, formatted by clock.
                if (showTime) DSText("${clock(viewModel.currentPosition)} / ${clock(viewModel.duration)}", style = DSFont.mono, color = DSColor.textSecondary)
                Spacer(Modifier.weight(1f))
                // Speed shows its label with the current rate. Every other bottom control renders
                // as the options pill with the gear icon.
                bottomControls.forEachIndexed { idx, control ->
                    PillButton(selected = isHudSelected(selection, HudRow.Bottom, idx)) {
                        when (control) {
                            HudControl.Speed -> DSText("${strings.playbackSpeed} ${speedLabel(viewModel.playbackRate)}", style = DSFont.bodyMedium, maxLines = 1)
                            else -> {
                                DSIcon(ZoltIcons.gearshapeFill, 15.dp, DSColor.textPrimary)
                                DSText(strings.playerOptions, style = DSFont.bodyMedium, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A null selection highlights nothing. Otherwise both the row and the index must match.
 */
private fun isHudSelected(selection: HudSelection?, row: HudRow, i: Int): Boolean =
    selection != null && selection.row == row && selection.index == i

@Composable
private fun TimeBar(vm: PlayerViewModel, anchored: Boolean, scrubPosition: Double?) {
    val dur = vm.duration
    // TimeBar is drawn only when duration is above zero, so this ratio is finite. It is clamped to
    // 0..1 for the fill.
    val prog = (vm.currentPosition / dur).toFloat().coerceIn(0f, 1f)
    BoxWithConstraints(Modifier.fillMaxWidth().height(58.dp)) {
        // When anchored, the thumb shows the pending scrub target or, without one, the current
        // position. Unanchored, there is no thumb and no label.
        val showTime = if (anchored) scrubPosition ?: vm.currentPosition else null
        if (showTime != null) {
            val frac = (showTime / dur).toFloat().coerceIn(0f, 1f)
            val dotX = maxWidth * frac
            val labelW = 96.dp
            // Center the time label over the thumb, but keep it inside the bar.
            val labelX = (dotX - labelW / 2).coerceIn(0.dp, maxWidth - labelW)
            DSText(clock(showTime), Modifier.offset(x = labelX, y = 0.dp).width(labelW)
                .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.8f)).padding(vertical = 5.dp),
                font = DSFont.mono, color = Color.White, maxLines = 1, textAlign = TextAlign.Center)
            // The 18dp thumb is shifted left by half its width so its center sits on dotX.
            Box(Modifier.align(Alignment.BottomStart).offset(x = dotX - 9.dp, y = (-1).dp)
                .size(18.dp).clip(CircleShape).background(Color.White)
                .border(3.dp, DSColor.accentStart, CircleShape))
        }
        // The fill always follows the current position, while the thumb may show a scrub target
        // ahead of or behind it.
        val h = if (anchored) 8.dp else 5.dp
        // Bottom padding of (18 - h) / 2 centers the bar within the thumb's 18dp band: 5dp when h
        // is 8, 6.5dp when h is 5.
        DSGradientProgressBar(prog, Modifier.align(Alignment.BottomStart).padding(bottom = (18.dp - h) / 2), height = h)
    }
}

@Composable
private fun PillButton(selected: Boolean, content: @Composable () -> Unit) {
    // Selection brightens the fill and swaps the thin medium border for a 2dp accent border.
    val shape = RoundedCornerShape(DSRadius.button)
    Row(
        modifier = Modifier
            .height(44.dp).clip(shape)
            .background(Color.White.copy(alpha = if (selected) 0.18f else 0.08f))
            .border(if (selected) 2.dp else 1.dp, if (selected) DSColor.accentStart else DSColor.borderMedium, shape)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
private fun CenterButton(kind: HudControl, selected: Boolean, isPlaying: Boolean) {
    // Play/pause is drawn larger than the skip buttons.
    val size = if (kind == HudControl.PlayPause) 76.dp else 56.dp
    Box(
        modifier = Modifier
            .size(size).clip(CircleShape)
            .background(Color.Black.copy(alpha = if (selected) 0.7f else 0.55f))
            .border(if (selected) 3.dp else 1.dp, if (selected) DSColor.accentStart else Color.White.copy(alpha = 0.25f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Back and Forward draw ten-second skip icons. Any other control falls to the play/pause
        // icon.
        when (kind) {
            HudControl.Back -> DSSkipIcon(10, clockwise = false, size = 28f, tint = Color.White)
            HudControl.Forward -> DSSkipIcon(10, clockwise = true, size = 28f, tint = Color.White)
            else -> DSIcon(
                if (isPlaying) ZoltIcons.pauseFill else ZoltIcons.playFill,
                size = 26.dp,
                color = Color.White,
            )
        }
    }
}

/**
 * Float.toString always has a decimal part, which the two trims remove: 1.5 becomes 1.5×, 2.0 goes
 * "2.0" to "2." to "2×", and 0.75 stays 0.75×.
 */
private fun speedLabel(speed: Float): String =
    if (speed == 1f) "1×" else "${speed.toString().trimEnd('0').trimEnd('.')}×"

// Playback speed panel: a bordered column of speed choices, with the current rate
// focused when the panel opens.
@Composable
private fun SpeedPanel(model: PlayerViewModel, modifier: Modifier, onChosen: () -> Unit) {
    val focus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .padding(24.dp)
            .width(320.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar.copy(alpha = 0.96f))
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .modalFocusTrap()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DSText(
            LocalStrings.current.playbackSpeed,
            style = DSFont.caption,
            color = DSColor.textQuaternary,
            modifier = Modifier.padding(6.dp),
        )
        availableSpeeds.forEachIndexed { i, speed ->
            val selected = speed == model.playbackRate
            // Only the row matching the current rate carries the requester. If the rate is not in
            // availableSpeeds, the focus request below finds nothing attached and fails silently.
            val rowModifier = if (selected) Modifier.focusRequester(focus) else Modifier
            // The list index serves as the row's track id. Only the label is shown.
            TrackRow(MediaTrack(i, speedLabel(speed)), selected, rowModifier) {
                model.changePlaybackRate(speed)
                onChosen()
            }
        }
    }
    // Runs after the first composition, when the selected row's requester is attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

// The tracks panel lists the quality, audio, subtitle and aspect choices.
// The first entry of the first non-empty section (or the current quality) receives initial focus.
@Composable
private fun TracksPanel(
    model: PlayerViewModel,
    modifier: Modifier
) {
    val s = LocalStrings.current
    val focus = remember { FocusRequester() }
    Column(
        modifier = modifier
            .padding(24.dp)
            .width(320.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar.copy(alpha = 0.96f))
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .modalFocusTrap()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The quality section appears only when there is more than one variant. A single variant
        // leaves the list empty.
        val variants = model.qualityVariants.takeIf { it.size > 1 }.orEmpty()
        if (variants.isNotEmpty()) {
            val labels = qualityLabels(variants, s)
            // May be null when no variant is current. The header then shows an em dash.
            val current = model.currentQualityVariant
            val currentQualityLabel = current?.let { labels[it.contentId] } ?: "—"
            DSText(
                s.qualityMenu(currentQualityLabel),
                Modifier.padding(6.dp),
                style = DSFont.caption,
                color = DSColor.textQuaternary
            )
            variants.forEachIndexed { index, video ->
                val isSelected = video.contentId == current?.contentId
                // getValue throws if a variant has no entry in labels.
                TrackRow(
                    track = MediaTrack(index, labels.getValue(video.contentId)),
                    selected = isSelected,
                    modifier = if (isSelected || (current == null && index == 0)) Modifier.focusRequester(focus) else Modifier
                ) { model.selectQuality(video) }
            }
        }
        val audioTracks = model.audioTracks
        // Falls back to the localized "none" label when the selected id matches no audio track.
        val currentAudioLabel = audioTracks.firstOrNull { it.id == model.selectedAudioTrack }?.label ?: s.none
        DSText(
            s.audioMenu(currentAudioLabel),
            Modifier.padding(start = 6.dp, top = if (variants.isEmpty()) 6.dp else 12.dp, end = 6.dp, bottom = 6.dp),
            style = DSFont.caption,
            color = DSColor.textQuaternary
        )
        // The first audio row takes initial focus only when no quality section is shown.
        audioTracks.forEachIndexed { index, track ->
            TrackRow(
                track = track,
                selected = track.id == model.selectedAudioTrack,
                modifier = if (variants.isEmpty() && index == 0) Modifier.focusRequester(focus) else Modifier
            ) { model.selectAudioTrack(track.id) }
        }
        // A synthetic "none" entry with id -1 is prepended, so this section is never empty and
        // choosing it passes -1 to selectSubtitleTrack.
        val subtitles = listOf(MediaTrack(-1, s.none)) + model.subtitleTracks
        val currentSubtitleLabel = subtitles.firstOrNull { it.id == model.selectedSubtitleTrack }?.label ?: s.none
        DSText(
            s.subtitlesMenu(currentSubtitleLabel),
            Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 6.dp),
            style = DSFont.caption,
            color = DSColor.textQuaternary
        )
        // Gets focus only when both earlier sections are empty. Because of the prepended entry,
        // this row always exists.
        subtitles.forEachIndexed { index, track ->
            TrackRow(
                track = track,
                selected = track.id == model.selectedSubtitleTrack,
                modifier = if (variants.isEmpty() && audioTracks.isEmpty() && index == 0) Modifier.focusRequester(focus) else Modifier
            ) { model.selectSubtitleTrack(track.id) }
        }
        DSText(
            s.aspectMenu(aspectLabel(model.aspectMode, s)),
            Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 6.dp),
            style = DSFont.caption,
            color = DSColor.textQuaternary
        )
        // Aspect rows use the enum index as their id and never receive initial focus.
        VideoAspectMode.entries.forEachIndexed { index, mode ->
            TrackRow(
                track = MediaTrack(index, aspectLabel(mode, s)),
                selected = mode == model.aspectMode,
                modifier = Modifier
            ) { model.changeAspectMode(mode) }
        }
    }
    // Called after the Column so that whichever row carries the requester is attached.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
}

/**
 * Negative input clamps to zero and fractions are truncated. 3725.9 gives 1:02:05 and 65 gives
 * 1:05, and the hour field appears only from one hour up.
 */
private fun clock(seconds: Double): String {
    val total = seconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

@Composable
private fun TrackRow(track: MediaTrack, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Only the hover state tints the row. The checkmark marks the selected entry.
    val interaction = rememberDSInteraction()
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.navRow))
            .background(if (interaction.isHovering) Color.White.copy(alpha = 0.1f) else Color.Transparent)
            .dsClickable(interaction.source, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        DSText(track.label, Modifier.weight(1f), DSFont.body, maxLines = 1)
        if (selected) DSIcon(ZoltIcons.checkmark, size = 12.dp, tint = DSColor.accentStart)
    }
}

/**
 * Matches substrings of the error message in order, so a message containing TIMEOUT maps to the
 * timeout text even if it also names a network failure. Unmatched messages show the raw code
 * inside the generic failure text.
 */
private fun errorText(code: String, strings: com.sylavia.presentation.i18n.Strings): String = when {
    code.contains("TIMEOUT") -> strings.streamTimeout
    code.contains("BAD_HTTP_STATUS") || code.contains("NETWORK_CONNECTION_FAILED") -> strings.cannotOpenStream
    else -> strings.playbackFailedDetail(code)
}

/** RC shortcuts + D-pad/clicker model; returns true when the key was consumed. */
private class TvPlayerScreenKeyHandler(
    private val showHud: () -> Int,
    private val viewModel: PlayerViewModel,
    private val isVod: Boolean,
    private val panelState: MutableState<PlayerPanel?>,
    private val selectionState: MutableState<HudSelection?>,
    private val scrubPositionState: MutableState<Double?>,
    private val centerControls: List<HudControl>,
    private val bottomControls: List<HudControl>,
    private val hudVisibleState: MutableState<Boolean>,
) {
    /**
     * Each delegated property reads and writes the MutableState passed in, so an assignment here
     * lands in the caller's slot.
     */
    private var panel by panelState
    private var selection by selectionState
    private var scrubPosition by scrubPositionState
    private var hudVisible by hudVisibleState

    /**
     * Only KeyDown is handled, so every KeyUp returns false. While a panel is open all keys return
     * false so the panel's own focus navigation gets them.
     */
    operator fun invoke(event: KeyEvent): Boolean {
        var consumed = false
        if (event.type == KeyEventType.KeyDown && panel == null && event.key != Key.Back) {
            // Every handled key press pokes the HUD, including keys that end up unconsumed.
            showHud()
            when (event.key) {
                // RC shortcuts --------------------------------------------
                Key.MediaPlayPause, Key.Spacebar -> {
                    viewModel.togglePlayPause()
                    consumed = true
                }
                Key.MediaPlay -> {
                    // Play and Pause act only from the opposite state, so pressing Play while
                    // already playing changes nothing. The key is still consumed.
                    if (viewModel.playbackState == PlaybackState.Paused) viewModel.togglePlayPause()
                    consumed = true
                }
                Key.MediaPause -> {
                    if (viewModel.playbackState == PlaybackState.Playing) viewModel.togglePlayPause()
                    consumed = true
                }
                // Rewind and fast-forward are consumed even for media without a timeline, where
                // they do nothing.
                Key.MediaRewind -> { if (isVod) viewModel.skip(-10.0); consumed = true }
                Key.MediaFastForward -> { if (isVod) viewModel.skip(10.0); consumed = true }
                // A series' previous and next episodes, from the remote's track keys.
                Key.MediaPrevious -> { viewModel.playPreviousEpisode(); consumed = true }
                Key.MediaNext -> { viewModel.playNextEpisode(); consumed = true }
                // Opens Tracks from anywhere, dropping any cursor and pending scrub first.
                Key.Menu -> {
                    select(selectionState, scrubPositionState, null)
                    panel = PlayerPanel.Tracks
                    consumed = true
                }

                // selection model -----------------------------------------
                else -> {
                    val sel = selection
                    if (sel == null) {
                        // Nothing selected yet: enter a row, or skip with left/right.
                        when (event.key) {
                            // The first d-pad press lands on the center row's play/pause, so
                            // pressing select twice toggles playback.
                            Key.DirectionCenter, Key.Enter, Key.DirectionUp -> {
                                enterRow(centerControls, selectionState, scrubPositionState, HudRow.Center)
                                consumed = true
                            }
                            // With a timeline, down goes straight to it. enterRow places
                            // non-center rows at index 0.
                            Key.DirectionDown -> {
                                enterRow(
                                    centerControls,
                                    selectionState,
                                    scrubPositionState,
                                    if (isVod) HudRow.Timeline else HudRow.Center,
                                )
                                consumed = true
                            }
                            // With no cursor, left and right skip ten seconds directly, but only
                            // when there is a timeline.
                            Key.DirectionLeft -> { if (isVod) viewModel.skip(-10.0); consumed = true }
                            Key.DirectionRight -> { if (isVod) viewModel.skip(10.0); consumed = true }
                        }
                    } else when (event.key) {
                        // Select or Enter acts on the item under the cursor (see activate).
                        Key.DirectionCenter, Key.Enter -> {
                            activate(
                                viewModel,
                                scrubPositionState,
                                centerControls,
                                bottomControls,
                                selectionState,
                                panelState,
                                sel,
                            )
                            consumed = true
                        }
                        Key.DirectionLeft, Key.DirectionRight -> {
                            val forward = event.key == Key.DirectionRight
                            if (sel.row == HudRow.Timeline) {
                                // Accelerate on long-press: 10 s steps, faster when held.
                                val step = when {
                                    // The step follows the key's repeat count: 10 s for a fresh
                                    // press, 30 s for repeats 1 to 15, 60 s after that.
                                    event.nativeKeyEvent.repeatCount > 15 -> 60.0
                                    event.nativeKeyEvent.repeatCount > 0 -> 30.0
                                    else -> 10.0
                                }
                                // Steps add to the pending target, so holding right from 100 s
                                // gives 110, then 140, then 170.
                                val base = scrubPosition ?: viewModel.currentPosition
                                // Clamped to the media: at 595 of 600 s, +10 gives 600.
                                scrubPosition = (base + if (forward) step else -step)
                                    .coerceIn(0.0, viewModel.duration)
                            } else {
                                // Moves within the row without wrapping. Both lists are non-empty,
                                // so 0..size-1 is a valid range.
                                val size = controlsOf(centerControls, bottomControls, sel.row).size
                                selection = sel.copy(
                                    index = (sel.index + if (forward) 1 else -1).coerceIn(0, size - 1),
                                )
                            }
                            consumed = true
                        }
                        // Up from the top row, Center, clears the cursor and hides the HUD.
                        Key.DirectionUp -> {
                            val above = rowAbove(isVod, sel.row)
                            if (above != null) enterRow(centerControls, selectionState, scrubPositionState, above)
                            else {
                                select(selectionState, scrubPositionState, null)
                                hudVisible = false
                            }
                            consumed = true
                        }
                        // Down from Bottom has no row below but is still consumed.
                        Key.DirectionDown -> {
                            val below = rowBelow(isVod, sel.row)
                            if (below != null) enterRow(centerControls, selectionState, scrubPositionState, below)
                            consumed = true
                        }
                    }
                }
            }
        }
        return consumed
    }
}

/** Runs [TvPlayerScreenKeyHandler] over the screen's state values and their setters. */
private fun handleTvPlayerKey(
    event: KeyEvent,
    viewModel: PlayerViewModel,
    showHud: () -> Int,
    isVod: Boolean,
    centerControls: List<HudControl>,
    bottomControls: List<HudControl>,
    selection: HudSelection?,
    setSelection: (HudSelection?) -> Unit,
    scrubPosition: Double?,
    setScrubPosition: (Double?) -> Unit,
    panel: PlayerPanel?,
    setPanel: (PlayerPanel?) -> Unit,
    hudVisible: Boolean,
    setHudVisible: (Boolean) -> Unit,
): Boolean = if (event.key == Key.Back && panel != null) {
    // Back closes an open panel here: the panel's focus group would otherwise take it as a focus exit.
    if (event.type == KeyEventType.KeyUp) setPanel(null)
    // Back is consumed on both the down and the up event while a panel is open, and the panel
    // closes only on the up event.
    true
} else TvPlayerScreenKeyHandler(
    showHud, viewModel, isVod, StateSlot(panel, setPanel), StateSlot(selection, setSelection),
    StateSlot(scrubPosition, setScrubPosition), centerControls, bottomControls, StateSlot(hudVisible, setHudVisible),
)(event)

/**
 * Back closes an open panel first, then clears the HUD selection, and only then leaves the screen.
 */
private fun handleTvPlayerBack(
    poke: () -> Int,
    model: PlayerViewModel,
    onClose: () -> Unit,
    panel: PlayerPanel?,
    setPanel: (PlayerPanel?) -> Unit,
    focusRequester: FocusRequester,
    selection: HudSelection?,
    setSelection: (HudSelection?) -> Unit,
    setHudVisible: (Boolean) -> Unit,
    setScrubPosition: (Double?) -> Unit,
) {
    // Closing a panel also pokes the HUD to restart its countdown and hands focus back to the key
    // sink.
    if (panel != null) {
        setPanel(null)
        poke()
        runCatching { focusRequester.requestFocus() }
    } else if (selection == null) {
        // Exits whenever nothing is selected, even if the HUD is on screen.
        onClose()
    } else {
        // Otherwise it clears the cursor and any pending scrub and hides the HUD, so the next back
        // press exits.
        setSelection(null)
        setScrubPosition(null)
        setHudVisible(false)
    }
}

// Changing the selection always drops a pending timeline scrub.
private fun select(selection: MutableState<HudSelection?>, scrub: MutableState<Double?>, newSelection: HudSelection?) {
    // Every cursor change goes through here so that a stale scrub target cannot be applied to a
    // later selection.
    selection.value = newSelection
    scrub.value = null
}

/**
 * Any row other than Center maps to the bottom list. Timeline is handled before this is consulted.
 */
private fun controlsOf(center: List<HudControl>, bottom: List<HudControl>, row: HudRow): List<HudControl> =
    if (row == HudRow.Center) center else bottom

// Entering the center row lands on play/pause; other rows start at their first control.
private fun enterRow(center: List<HudControl>, selection: MutableState<HudSelection?>, scrub: MutableState<Double?>, row: HudRow) =
    select(selection, scrub, HudSelection(row, if (row == HudRow.Center) center.indexOf(HudControl.PlayPause) else 0))

/**
 * Acts on the selected item: the timeline applies its pending seek, and other rows run the control
 * at the cursor index.
 */
private fun activate(
    model: PlayerViewModel,
    scrub: MutableState<Double?>,
    center: List<HudControl>,
    bottom: List<HudControl>,
    selection: MutableState<HudSelection?>,
    panel: MutableState<PlayerPanel?>,
    target: HudSelection,
) {
    // With no pending scrub, selecting the timeline changes nothing. After a seek the target is
    // cleared, so a second press does not seek again.
    if (target.row == HudRow.Timeline) {
        // Activating the timeline with no pending scrub does nothing; a completed seek clears it.
        scrub.value?.let { model.seek(it) }
        scrub.value = null
        return
    }
    // Indexes directly into the row's list. The key handler keeps the index within 0..size-1.
    when (controlsOf(center, bottom, target.row)[target.index]) {
        HudControl.Back -> model.skip(-10.0)
        HudControl.PlayPause -> model.togglePlayPause()
        HudControl.Forward -> model.skip(10.0)
        // Speed and Options drop the cursor before opening their panel.
        HudControl.Speed -> { select(selection, scrub, null); panel.value = PlayerPanel.Speed }
        HudControl.Options -> { select(selection, scrub, null); panel.value = PlayerPanel.Tracks }
    }
}

// The timeline row sits between the center and bottom rows when it is shown.
private fun rowAbove(isVod: Boolean, row: HudRow): HudRow? = when (row) {
    HudRow.Timeline -> HudRow.Center
    HudRow.Center -> null
    // With no timeline, up from Bottom goes to Center.
    HudRow.Bottom -> if (isVod) HudRow.Timeline else HudRow.Center
}

private fun rowBelow(isVod: Boolean, row: HudRow): HudRow? = when (row) {
    HudRow.Timeline -> HudRow.Bottom
    // With no timeline, down from Center goes to Bottom.
    HudRow.Center -> if (isVod) HudRow.Timeline else HudRow.Bottom
    HudRow.Bottom -> null
}

/** The open side panel, anchored to the right edge. */
@Composable
private fun BoxScope.PlayerSidePanel(panel: PlayerPanel, model: PlayerViewModel, onClose: () -> Unit) {
    // Speed receives onClose and calls it after a pick. Tracks has no close callback.
    when (panel) {
        PlayerPanel.Tracks -> TracksPanel(model, Modifier.align(Alignment.CenterEnd))
        PlayerPanel.Speed -> SpeedPanel(model, Modifier.align(Alignment.CenterEnd), onClose)
    }
}

/**
 * Disposal result that stops the view model, releases the engine and bumps the watch-progress
 * counter. Unlike the screen's inline onDispose, it does not copy audio preferences or clear the
 * mirror.
 */
private class TvPlayerScreenDisposable(
    private val viewModel: PlayerViewModel,
    private val engine: Media3PlayerEngine,
    private val state: TvState,
) : DisposableEffectResult {
    override fun dispose() {
            // The model is stopped before the engine it drives is released.
            viewModel.stop()
            engine.release()
            state.watchProgressVersion++
    }
}

/** The control buttons of the HUD. */
private enum class HudControl {
    /**
     * The five controls the center and bottom rows are built from. Which ones appear depends on
     * the row lists.
     */
    Back, PlayPause, Forward, Speed, Options;

    /**
     * Shared row lists. Each contains PlayPause or Options, so no row built from them is empty.
     */
    companion object {
        /** The centre row with seeking, and the play/pause-only row without it. */
        val Center = listOf(Back, PlayPause, Forward)
        /**
         * The center row when there is no seeking: play/pause only, at index 0.
         */
        val NoTracksFallback = listOf(PlayPause)

        /** The bottom pills; speed only where it is offered. */
        fun bottom(showSpeed: Boolean): List<HudControl> = if (showSpeed) listOf(Speed, Options) else listOf(Options)
    }
}

/** The HUD rows the selection cursor moves between. */
private enum class HudRow { Center, Timeline, Bottom }

/** The HUD cursor: which row, and which item within it. */
private data class HudSelection(val row: HudRow, val index: Int)

/**
 * A null panel state means neither panel is open.
 */
private enum class PlayerPanel { Tracks, Speed }
