package com.sylavia.tv.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings

// Title for the content area; a category that is no longer listed falls back to the generic label.
private fun MainViewModel.contentTitle(strings: Strings): String = when (val selection = selection) {
    SidebarSelection.Favorites -> strings.favorites
    SidebarSelection.ContinueWatching -> strings.continueWatching
    SidebarSelection.WatchLater -> strings.watchLater
    is SidebarSelection.Hub -> selection.type.sectionTitle(strings)
    is SidebarSelection.AllOfType -> selection.type.sectionTitle(strings)
    is SidebarSelection.CategorySelection -> categories
        .firstOrNull { it.id == selection.categoryId }?.name ?: strings.category
}

@Composable
private fun SilentRefreshPill(modifier: Modifier) {
    val strings = LocalStrings.current
    // The transition keeps animating for as long as the pill stays in composition.
    val transition = rememberInfiniteTransition()
    // One full turn every 800 ms at constant speed. Restart jumps from 360 back to 0, which is the
    // same orientation, so the loop shows no jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 800, easing = LinearEasing), RepeatMode.Restart),
    )

    Row(
        modifier = modifier
            .background(DSColor.surfaceSidebar, CircleShape)
            .border(1.dp, DSColor.borderMedium, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(modifier = Modifier.size(12.dp)) {
            val stroke = 2.dp.toPx()
            // Rotation pivots on the canvas centre, so the arc spins in place rather than
            // orbiting.
            rotate(angle) {
                drawArc(
                    color = DSColor.accentEnd,
                    startAngle = 0f,
                    sweepAngle = 252f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        DSText(
            text = strings.refreshingCatalog,
            font = DSFont.footnote,
            color = DSColor.textSecondary,
        )
    }
}
