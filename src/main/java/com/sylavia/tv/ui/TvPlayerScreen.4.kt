package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSSkipIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.PlayerViewModel

/**
 * A null selection never matches, so no control is highlighted.
 */
private fun hudIsSelected(selection: HudSelection?, row: HudRow, i: Int): Boolean =
    selection != null && selection.row == row && selection.index == i

@Composable
private fun TimeBar(vm: PlayerViewModel, anchored: Boolean, scrubPosition: Double?) {
    val dur = vm.duration
    // Clamped so a position past the duration fills the bar, e.g. 90 / 60 gives 1.
    val prog = (vm.currentPosition / dur).toFloat().coerceIn(0f, 1f)
    BoxWithConstraints(Modifier.fillMaxWidth().height(58.dp)) {
        // The scrub position wins over playback while anchored. When not anchored this is null,
        // which hides both the label and the thumb.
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
            // Shift by half of the 18dp size so the thumb's centre lands on dotX.
            Box(Modifier.align(Alignment.BottomStart).offset(x = dotX - 9.dp, y = (-1).dp)
                .size(18.dp).clip(CircleShape).background(Color.White)
                .border(3.dp, DSColor.accentStart, CircleShape))
        }
        val h = if (anchored) 8.dp else 5.dp
        // The bottom padding of (18dp - h) / 2 centres the bar in the thumb's 18dp band: 5dp when
        // anchored (8dp), 6.5dp otherwise (5dp).
        DSGradientProgressBar(prog, Modifier.align(Alignment.BottomStart).padding(bottom = (18.dp - h) / 2), height = h)
    }
}

@Composable
private fun PillButton(selected: Boolean, content: @Composable () -> Unit) {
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
    val size = if (kind == HudControl.PlayPause) 76.dp else 56.dp
    Box(
        modifier = Modifier
            .size(size).clip(CircleShape)
            .background(Color.Black.copy(alpha = if (selected) 0.7f else 0.55f))
            .border(if (selected) 3.dp else 1.dp, if (selected) DSColor.accentStart else Color.White.copy(alpha = 0.25f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (kind) {
            HudControl.Back -> DSSkipIcon(10, forward = false, size = 28.dp, color = Color.White)
            HudControl.Forward -> DSSkipIcon(10, forward = true, size = 28.dp, color = Color.White)
            else -> DSIcon(
                if (isPlaying) ZoltIcons.pauseFill else ZoltIcons.playFill,
                size = 26.dp,
                color = Color.White,
            )
        }
    }
}
