package com.sylavia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylavia.core.player.PlaybackState
import com.sylavia.presentation.PlayerViewModel

@Composable
fun TvPlayerScreen(
    model: PlayerViewModel,
    tracksAvailable: Boolean,
    showFavorites: Boolean,
    showTimeline: Boolean,
    onPanelDismissed: () -> Unit,
    onBack: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    var hudVisible by remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf<PlayerPanel?>(null) }
    var selection by remember { mutableStateOf<HudSelection?>(null) }
    var scrubTarget by remember { mutableStateOf<Double?>(null) }

    // Without tracks the center row uses the fallback list, and count mirrors this choice so
    // clamping matches what is shown.
    val centerControls = if (tracksAvailable) HudControl.Center else HudControl.NoTracksFallback
    val bottomControls = HudControl.bottom(showFavorites)

    // Changing the selection always drops a pending timeline scrub.
    fun select(newSelection: HudSelection?) {
        selection = newSelection
        scrubTarget = null
    }

    // Back closes an open panel first, then clears the HUD, and only then leaves the screen.
    BackHandler {
        if (panel != null) {
            panel = null
            onPanelDismissed()
            // requestFocus throws when the requester is not attached to a node, so a failure is
            // caught rather than crashing the back press. Refocusing the screen box keeps D-pad
            // keys coming here once the panel is gone.
            runCatching { focusRequester.requestFocus() }
        } else if (selection == null && (!hudVisible ||
                model.playbackState != PlaybackState.Playing &&
                model.playbackState != PlaybackState.Paused)
        ) {
            // Leaving happens only with nothing selected and either the HUD already hidden or
            // playback neither playing nor paused; otherwise back just clears the selection and
            // hides the HUD.
            onBack()
        } else {
            select(null)
            hudVisible = false
        }
    }

    fun controlsOf(row: HudRow): List<HudControl> =
        if (row == HudRow.Center) centerControls else bottomControls

    fun activate(target: HudSelection) {
        when (target.row) {
            HudRow.Timeline -> {
                // Copied to a local so it can be smart-cast. Activating the timeline with no
                // pending scrub does nothing, and a completed seek clears the target.
                val position = scrubTarget
                if (position != null) {
                    model.seek(position)
                    scrubTarget = null
                }
            }
            else -> when (controlsOf(target.row)[target.index]) {
                HudControl.Back -> model.skip(-10.0)
                HudControl.PlayPause -> model.togglePlayPause()
                HudControl.Forward -> model.skip(10.0)
                HudControl.Speed -> {
                    // Clearing the selection first also drops any pending scrub before the panel
                    // takes over.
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
        HudRow.Bottom -> if (showTimeline) HudRow.Timeline else HudRow.Center
    }

    fun rowBelow(row: HudRow): HudRow? = when (row) {
        HudRow.Timeline -> HudRow.Bottom
        HudRow.Center -> if (showTimeline) HudRow.Timeline else HudRow.Bottom
        HudRow.Bottom -> null
    }

    // Entering the center row lands on play/pause; other rows start at their first control.
    fun enterRow(row: HudRow) {
        // Entering any row also clears a pending scrub through select.
        select(HudSelection(row, if (row == HudRow.Center) centerControls.indexOf(HudControl.PlayPause) else 0))
    }

    // The box must be focusable to hold the focus that requestFocus gives it.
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

// Visible-control counts per row, honoring `showFavorites`.
private fun HudRow.count(tracksAvailable: Boolean, showFavorites: Boolean): Int = when (this) {
    HudRow.Timeline -> 1
    HudRow.Center -> if (tracksAvailable) HudControl.Center.size else HudControl.NoTracksFallback.size
    HudRow.Bottom -> HudControl.bottom(showFavorites).size
}

private fun HudSelection.clamp(tracksAvailable: Boolean, showFavorites: Boolean): HudSelection {
    val last = row.count(tracksAvailable, showFavorites) - 1
    // maxOf keeps the range valid when a row has no controls, since coerceIn throws if the maximum
    // is below the minimum. With three bottom controls, index 5 becomes 2 and index -1 becomes 0;
    // the timeline always clamps to 0.
    return copy(index = index.coerceIn(0, maxOf(0, last)))
}

private fun HudControl.glyph(playing: Boolean): String = when (this) {
    HudControl.Back -> "⏪"
    HudControl.Forward -> "⏩"
    HudControl.PlayPause -> if (playing) "⏸" else "⏯"
    HudControl.Speed -> "⚡"
    HudControl.Options -> "☰"
}

// MARK: - Side panels

private enum class PlayerPanel { Speed, Tracks }

private data class Choice(val label: String, val isSelected: Boolean, val action: () -> Unit)

// Label and level shown by a transient overlay.
private data class Feedback(val label: String, val value: Float)

@Composable
private fun PlayerPanelScaffold(title: String, choices: List<Choice>, width: Dp, onClose: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    /**
     * Computed once per panel, so later changes to the choices do not move the starting focus.
     * With no selected choice, -1 becomes 0 and the first choice gets focus.
     */
    val selectedIndex = remember { choices.indexOfFirst { it.isSelected }.coerceAtLeast(0) }
    /**
     * Runs once after first composition. With an empty choice list nothing carries the requester,
     * and the thrown error is caught.
     */
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Panel floats over the screen rather than pushing it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Placed before the column so the column is drawn on top and gets taps first.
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
            Text(title, color = ZoltTheme.TextPrimary, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(16.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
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

    // Focus wins over selection, so the focused row always shows the accent tint.
    val background = when {
        focused -> ZoltTheme.Accent.copy(alpha = 0.30f)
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
                indication = ZoltTheme.GlassIndication,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .then(if (locked) Modifier.alpha(0.5f) else Modifier),
    ) {
        Text(label, color = ZoltTheme.TextPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        if (isSelected) {
            Spacer(Modifier.width(8.dp))
            // A label ending in a check mark takes the select tint instead of the accent.
            val pillTint = if (label.endsWith("✓")) ZoltTheme.Select else ZoltTheme.Accent
            Box(
                modifier = Modifier
                    .background(pillTint.copy(alpha = 0.5f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
            ) {
                Text(
                    if (locked) "🔒 LOCKED" else "ON",
                    color = ZoltTheme.TextPrimary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
