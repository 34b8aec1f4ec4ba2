/*
 * Draws a small pill-shaped "PRO" tag as design-system text over the accent gradient.
 */
package com.sylavia.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient

// region ---------------- ProBadge --------------------

/**
 * Capsule "PRO" label. Uses the accent gradient + accent-foreground for contrast.
 */
@Composable
fun DSProBadge(modifier: Modifier = Modifier) {
    // Clip comes before background, so the gradient is cut to the capsule, and
    // RoundedCornerShape(50) rounds the ends fully. Padding comes last, so it sits inside the
    // coloured area.
    DSText(
        "PRO",
        style = DSFont.caption2.copy(fontWeight = FontWeight.Bold),
        color = DSColor.accentForeground,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(DSGradient.accent)
            .padding(horizontal = 6.dp, vertical = 3.dp),
    )
}

// endregion
