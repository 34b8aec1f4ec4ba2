/*
 * Draws the TV app's buttons as rounded rows whose fill, opacity and hover overlay follow the
 * selected, enabled, primary and loading flags. The text overload wraps a single label and passes
 * everything else to the slot overload. One shared interaction state drives the hover glow, the
 * press dimming and the click handling.
 */
package com.sylavia.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSControl
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction

@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = true,
    selected: Boolean = false,
    enabled: Boolean = true,
    primary: Boolean = true,
) {
    // Passes the flags on in order and fills the slot with one line of text, with loading left at
    // false.
    TvButton(onClick, modifier, fillWidth, selected, enabled, primary) {
        // The label colour follows primary, so it contrasts with the accent fill or the card
        // surface behind it.
        DSText(text, style = DSFont.bodySemibold, color = if (primary) DSColor.accentForeground else DSColor.textPrimary, maxLines = 1)
    }
}

@Composable
fun TvButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = true,
    selected: Boolean = false,
    enabled: Boolean = true,
    /** The main action of its card: accent fill instead of the card surface. */
    primary: Boolean = true,
    /** Work in progress: the button is drawn at full strength while [enabled] is off. */
    loading: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    // The same interaction feeds the glow, the alpha step and dsClickable, so hover and press stay
    // in step with clicks.
    val interaction = rememberDSInteraction()
    // White overlay shown while hovering an unselected button
    val glow by animateFloatAsState(
        if (interaction.isHovering && !selected) 0.08f else 0f,
        tween(150)
    )

    // One shape is used for both clip and border, so the fill, glow and outline share the same
    // corners.
    val shape = RoundedCornerShape(DSRadius.button)
    // Pressing wins over every flag (0.85). Disabled gives 0.5 unless selected or loading keeps it
    // at 1. Selected takes the input surface even when primary.
    Row(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(DSControl.height)
            .alpha(when { interaction.isPressed -> 0.85f; enabled || selected || loading -> 1f; else -> 0.5f })
            .clip(shape)
            .then(if (primary && !selected) Modifier.background(DSGradient.accent) else Modifier.background(if (selected) DSColor.surfaceInput else DSColor.surfaceCard))
            .drawWithContent {
                drawContent()
                // Drawn after the content, the glow also lightens the label; at 0 alpha it shows
                // nothing.
                drawRect(Color.White.copy(alpha = glow))
            }
            .border(1.dp, DSColor.borderMedium, shape)
            .dsClickable(interaction.source, enabled, onClick)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}
