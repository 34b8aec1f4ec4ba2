package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sylavia.core.player.PlaybackState
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.presentation.i18n.LocalStrings

// This file shows part 3 of the TvPlayerScreen.kt top-level functions. This part lays out the
// heads-up display: the title and subtitle block, the centre and bottom control rows, and the
// timeline with its clock text. It uses these members declared elsewhere:
// private fun isHudSelected(selection: HudSelection?, row: HudRow, index: Int): Boolean
// private fun CenterButton(control: HudControl, selected: Boolean, isPlaying: Boolean)
// private fun PillButton(selected: Boolean, content: @Composable () -> Unit)
// private fun TimeBar(viewModel: PlayerViewModel, selected: Boolean, scrubPosition: Double?)
// private fun speedLabel(speed: Float): String
// private fun clock(seconds: Double): String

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
    // Only Playing counts as playing; every other state is passed to the centre buttons as not
    // playing.
    val isPlaying = viewModel.playbackState == PlaybackState.Playing
    Column(Modifier.fillMaxSize()) {
        // 副标题：footnote + textTertiary；标题：seriesTitle
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent)))
                .padding(start = 40.dp, top = 28.dp, end = 40.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A null subtitle drops the line, and the title moves up into its place.
            viewModel.subtitle?.let { DSText(it, style = DSFont.footnote, color = DSColor.textTertiary) }
            DSText(viewModel.title, style = DSFont.seriesTitle, maxLines = 1)
        }
        // The two equal-weight spacers split the free height evenly, so the centre row sits midway
        // between the top and bottom blocks. When showCenter is false they still pin the bottom
        // block to the bottom edge.
        Spacer(Modifier.weight(1f))

        if (showCenter) {
            Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(30.dp), verticalAlignment = Alignment.CenterVertically) {
                // The index is the position in centerControls, so the selection index must follow
                // this list's order.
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
            // The timeline is highlighted whenever the selected row is Timeline, whatever the
            // selection index.
            if (showTime) TimeBar(viewModel, selection?.row == HudRow.Timeline, scrubPosition)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (showTime) DSText("${clock(viewModel.currentPosition)} / ${clock(viewModel.duration)}", style = DSFont.mono, color = DSColor.textSecondary)
                // This pushes the pills to the right edge, even when the clock text is hidden.
                Spacer(Modifier.weight(1f))
                bottomControls.forEachIndexed { idx, control ->
                    PillButton(selected = isHudSelected(selection, HudRow.Bottom, idx)) {
                        // Any control other than Speed is drawn as the options pill with the gear
                        // icon, so a new control shows up as options until it gets its own branch.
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
