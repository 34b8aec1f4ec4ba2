/*
 * Compose buttons that share one pattern. Each one keeps hover and press state from
 * rememberDSInteraction and animates a hover overlay alpha with dsHoverAnimation. It clips to a
 * shape, paints a background, then draws a translucent tint rectangle over its content, and passes
 * the same interaction source to dsClickable. Pressing lowers the whole button's alpha. The order
 * of the modifiers matters: clip comes before background and tint so that both follow the rounded
 * corners. Padding comes after dsClickable, so the padded area is part of the touch target. The
 * text, favorite, watch-later and modal-close buttons are thin wrappers that fix arguments of the
 * base composables.
 */
package com.sylavia.designsystem.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSControl
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.dsHoverAnimation

/**
 * The disabled flag only changes appearance: a flat surfaceInput fill and no hover tint. Clicks
 * are turned off only through enabled, which is the sole flag passed to dsClickable, so callers
 * usually need to set both.
 */
@Composable
fun DSGradientButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = true,
    disabled: Boolean = false,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val state = rememberDSInteraction()
    // Animates toward 0.08 while the pointer hovers over a button that is not disabled, and back
    // to 0 otherwise. It is read inside the draw lambda below.
    val hoverTint by animateFloatAsState(
        targetValue = if (state.isHovering && !disabled) 0.08f else 0f,
        animationSpec = dsHoverAnimation(),
    )
    val shape = RoundedCornerShape(DSRadius.button)
    // Horizontal padding is 22dp. With fillWidth the row takes the parent's full width and
    // spacedBy centres the children. Without it the row wraps its content.
    Row(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(DSControl.height)
            .alpha(if (state.isPressed) 0.85f else 1f)
            .clip(shape)
            .background(if (disabled) SolidColor(DSColor.surfaceInput) else DSGradient.accent)
            .drawWithContent {
                // The content is drawn first and the black rectangle after it, so the darkening
                // covers the label as well as the gradient. At alpha 0 the rectangle is invisible.
                drawContent()
                drawRect(Color.Black.copy(alpha = hoverTint))
            }
            .dsClickable(state.source, enabled, onClick)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

@Composable
fun DSGradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = true,
    disabled: Boolean = false,
    enabled: Boolean = true,
) {
    // Arguments are passed by position, so this order must match the parameter order of the slot
    // overload above.
    DSGradientButton(onClick, modifier, fillWidth, disabled, enabled) {
        DSText(text, font = DSFont.bodySemibold, color = DSColor.accentForeground, maxLines = 1)
    }
}

@Composable
fun DSSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = true,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // Same structure as the gradient button, but with a card surface, a white tint at 0.06 that
    // lightens the button on hover, and a 1dp border.
    val state = rememberDSInteraction()
    val hoverTint by animateFloatAsState(
        targetValue = if (state.isHovering) 0.06f else 0f,
        animationSpec = dsHoverAnimation(),
    )
    val shape = RoundedCornerShape(DSRadius.button)
    Row(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(DSControl.height)
            .alpha(
                when {
                    // Pressed is checked first and gives 0.85. An enabled button at rest is fully
                    // opaque and a disabled one is at 0.5.
                    state.isPressed -> 0.85f
                    enabled -> 1f
                    else -> 0.5f
                },
            )
            .clip(shape)
            .background(DSColor.surfaceCard)
            .drawWithContent {
                // The border modifier comes after this draw step, so the outline is painted on top
                // of the tint and is not lightened by it.
                drawContent()
                drawRect(Color.White.copy(alpha = hoverTint))
            }
            .border(1.dp, DSColor.borderMedium, shape)
            .dsClickable(state.source, enabled, onClick)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional. When it is null only the text is laid out, and the 8dp gap appears
        // only between children that are present.
        icon?.let { DSIcon(it, size = 13f, color = DSColor.textPrimary) }
        DSText(text, font = DSFont.bodySemibold, color = DSColor.textPrimary, maxLines = 1)
    }
}

/**
 * containerColor defaults to backgroundColor, and content defaults to glyph, then icon, then an
 * empty lambda. A trailing lambda or an explicit containerColor therefore takes precedence over
 * the other names.
 */
@Composable
fun DSIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    cornerRadius: Dp = DSRadius.input,
    backgroundColor: Color = DSColor.surfaceInput,
    bordered: Boolean = true,
    enabled: Boolean = true,
    /** when false only the height is fixed and the width follows the content */
    square: Boolean = true,
    // Other names callers use for `backgroundColor` and for the content slot.
    containerColor: Color = backgroundColor,
    glyph: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = glyph ?: icon ?: {},
) {
    val state = rememberDSInteraction()
    // Hover tint is held at 0 while the button is disabled, so a disabled button never lightens.
    val hoverTint by animateFloatAsState(
        targetValue = if (enabled && state.isHovering) 0.08f else 0f,
        animationSpec = dsHoverAnimation(),
    )
    val shape = RoundedCornerShape(cornerRadius)
    // With square the box is size by size. Otherwise only the height is fixed and the width
    // follows the content.
    Box(
        modifier = modifier
            .then(if (square) Modifier.size(size) else Modifier.height(size))
            .alpha(
                when {
                    // Disabled is checked before pressed, so a disabled button stays at 0.4 even
                    // while the press state is set.
                    !enabled -> 0.4f
                    state.isPressed -> 0.7f
                    else -> 1f
                },
            )
            .clip(shape)
            .background(containerColor)
            .drawWithContent {
                drawContent()
                drawRect(Color.White.copy(alpha = hoverTint))
            }
            .then(if (bordered) Modifier.border(1.dp, DSColor.borderMedium, shape) else Modifier)
            .dsClickable(state.source, enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Overlay action: the fill animates from [restingAlpha] to [hoverAlpha] on hover.
 */
@Composable
fun DSOverlayIconButton(
    onClick: () -> Unit,
    shape: Shape,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    restingAlpha: Float = 0f,
    hoverAlpha: Float = 0.2f,
    content: @Composable () -> Unit,
) {
    // The animated value becomes the fill's alpha. With the defaults, a white fill fades from 0 to
    // 0.2 on hover.
    val state = rememberDSInteraction()
    val fill by animateFloatAsState(
        targetValue = if (state.isHovering) hoverAlpha else restingAlpha,
        animationSpec = dsHoverAnimation(),
    )
    // There is no clip here. The shape is passed to background, so only the fill takes the shape
    // and the content is not clipped to it. The color's own alpha is replaced by the animated
    // value.
    Box(
        modifier = modifier
            .alpha(if (state.isPressed) 0.7f else 1f)
            .background(color.copy(alpha = fill), shape)
            .dsClickable(state.source, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun DSPillToggleButton(
    text: String,
    selected: Boolean,
    selectedBackground: Color,
    selectedText: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    // Hover tint is 0.08 white, whether the pill is selected or not.
    val state = rememberDSInteraction()
    val hoverTint by animateFloatAsState(
        targetValue = if (state.isHovering) 0.08f else 0f,
        animationSpec = dsHoverAnimation(),
    )
    val shape = RoundedCornerShape(DSRadius.button)
    // A single color is picked for both the icon and the text: the caller's selectedText when
    // selected, and secondary text otherwise.
    val content = if (selected) selectedText else DSColor.textSecondary
    // The pill has no fixed height or fillWidth. Its size comes from the 16dp by 12dp padding
    // around the content.
    Row(
        modifier = modifier
            .alpha(if (state.isPressed) 0.8f else 1f)
            .clip(shape)
            .background(if (selected) selectedBackground else DSColor.surfaceCard)
            .drawWithContent {
                drawContent()
                drawRect(Color.White.copy(alpha = hoverTint))
            }
            .border(1.dp, DSColor.borderMedium, shape)
            .dsClickable(state.source, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { DSIcon(it, size = 12.5f, color = content) }
        DSText(text, font = DSFont.footnote, color = content, maxLines = 1)
    }
}

@Composable
fun DSFavoriteButton(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The star icon switches from outline to filled while the pill is active, using the favorite
    // palette.
    DSPillToggleButton(
        text = label,
        selected = active,
        selectedBackground = DSColor.favoriteActiveBackground,
        selectedText = DSColor.favoriteActiveText,
        onClick = onClick,
        modifier = modifier,
        icon = if (active) ZoltIcons.starFill else ZoltIcons.star,
    )
}

@Composable
fun DSWatchLaterButton(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The icon switches from the clock to a checkmark while the pill is active, using the
    // watch-later palette.
    DSPillToggleButton(
        text = label,
        selected = active,
        selectedBackground = DSColor.watchLaterActiveBackground,
        selectedText = DSColor.watchLaterActiveText,
        onClick = onClick,
        modifier = modifier,
        icon = if (active) ZoltIcons.checkmark else ZoltIcons.clock,
    )
}

@Composable
fun DSModalCloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A 26dp square with no border. The trailing lambda becomes DSIconButton's content and draws
    // the × glyph.
    DSIconButton(
        onClick = onClick,
        modifier = modifier,
        size = 26.dp,
        cornerRadius = DSRadius.categoryRow,
        backgroundColor = DSColor.surfaceInput,
        bordered = false,
    ) { closeIconContent() }
}

// The × glyph of DSModalCloseButton.
@Composable
private fun closeIconContent() = DSIcon(ZoltIcons.xmark, size = 10f, tint = DSColor.textSecondary)

/**
 * Skip icon: a clockwise or counter-clockwise arrow with the number drawn inside.
 */
@Composable
fun DSSkipIcon(seconds: Int, clockwise: Boolean, size: Float, tint: Color, modifier: Modifier = Modifier) {
    // The arrow and the number are stacked in one Box and both centred, so the number sits inside
    // the arrow.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        DSIcon(
            if (clockwise) ZoltIcons.arrowClockwise else ZoltIcons.arrowCounterClockwise,
            size,
            tint,
        )
        // The number's font scales with the icon size relative to 24. At size 24 it uses
        // caption2's own size, and at size 12 it uses half of that.
        DSText(
            text = seconds.toString(),
            font = DSFont.caption2.copy(fontSize = DSFont.caption2.fontSize * (size / 24f)),
            color = tint,
            maxLines = 1,
        )
    }
}

@Composable
fun animatedRowColor(target: Color): Color {
    // Returns the current animated color on each recomposition. A change of target starts a
    // transition that uses the same curve as the hover animations.
    val animated by animateColorAsState(
        targetValue = target,
        animationSpec = dsHoverAnimation(),
    )
    return animated
}
