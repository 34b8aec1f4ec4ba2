package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.sylavia.core.player.MediaTrack
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.presentation.i18n.LocalStrings

private val availableSpeeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

/**
 * Drops the trailing zeros and dot, so 1.5f gives "1.5×" and 2f gives "2×".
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
            val rowModifier = if (selected) Modifier.focusRequester(focus) else Modifier
            // The list index serves as the row's track id.
            TrackRow(MediaTrack(i, speedLabel(speed)), selected, rowModifier) {
                model.changePlaybackRate(speed)
                onChosen()
            }
        }
    }
    // Runs once, after the rows are composed, so the selected row's requester is attached by then.
    // If the current rate matches no listed speed, no row holds the requester and requestFocus
    // throws; runCatching drops that and leaves focus unset.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
