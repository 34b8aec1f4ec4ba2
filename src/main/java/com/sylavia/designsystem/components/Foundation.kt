package com.sylavia.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont

// Scale applied uniformly to every DSIcon's nominal size (`size` in dp).
private const val SYMBOL_SCALE = 1.25f

// Focus coordinator for dsFocusMemory; null means focus memory is disabled.
val LocalDSFocusMemory: ProvidableCompositionLocal<DSFocusMemory?> = staticCompositionLocalOf { null }

// Whether interactive controls draw the focus ring; off by default.
val LocalDSFocusRing: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// `color` is another name for `tint`; callers pass one of them.
@Composable
fun DSIcon(
    icon: ImageVector,
    size: Float,
    tint: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    color: Color = tint,
) {
    // The scale is applied before converting to dp, so a size of 16 renders at 16 × 1.25 =
    // 20dp.
    val resolvedSize = size * SYMBOL_SCALE
    val finalModifier = modifier.size(resolvedSize.dp)
    Image(
        imageVector = icon,
        contentDescription = null,
        modifier = finalModifier,
        colorFilter = ColorFilter.tint(color),
    )
}

// The same nominal size given as Dp (13.dp draws like 13f).
@Composable
fun DSIcon(icon: ImageVector, size: Dp, tint: Color = Color.Unspecified, modifier: Modifier = Modifier, color: Color = tint) =
    DSIcon(icon, size.value, color, modifier)

// Gradient icon overload. Rasterizes the glyph into an offscreen layer, then clips the brush
// `tint` to the glyph's own alpha (BlendMode.SrcIn) so the gradient only paints where the icon
// draws. The glyph is drawn white as a neutral base so the SrcIn mask shows the brush at full
// strength.
@Composable
fun DSIcon(
    icon: ImageVector,
    size: Float,
    tint: Brush,
    modifier: Modifier = Modifier,
) {
    val resolvedSize = size * SYMBOL_SCALE
    // Without the offscreen layer, SrcIn would mask against whatever is already drawn behind the
    // icon, not just the glyph.
    val finalModifier = modifier.size(resolvedSize.dp)
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // The glyph must be drawn first so SrcIn has a destination alpha to clip the brush
            // rectangle against.
            drawContent()
            drawRect(brush = tint, blendMode = BlendMode.SrcIn)
        }
    Image(
        imageVector = icon,
        contentDescription = null,
        modifier = finalModifier,
        colorFilter = ColorFilter.tint(Color.White),
    )
}

fun Modifier.dsClickable(
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // hoverable, focus ring and focus memory share the same interactionSource; clickable uses no
    // indication, so hover/focus visuals come from the focus ring. The hand cursor is only shown
    // while enabled.
    val modifier = this
        .hoverable(interactionSource = interactionSource, enabled = enabled)
        .dsFocusRing(interactionSource)
        .dsFocusMemory()
        .clickable(interactionSource, indication = null, enabled = enabled, onClick = onClick)
    return modifier.then(if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
}

/// Registers this control with the LocalDSFocusMemory coordinator when it gains focus and
/// unregisters it on disposal. Without a coordinator this stays a no-op.
fun Modifier.dsFocusMemory(): Modifier = composed {
    // With no coordinator, no FocusRequester is created and the modifier adds nothing.
    val memory = LocalDSFocusMemory.current ?: return@composed Modifier
    val requester = remember { FocusRequester() }
    // The requester is remembered, so the same instance reaches focused() and disposed(), and the
    // coordinator can match them.
    DisposableEffect(memory, requester) {
        onDispose { memory.disposed(requester) }
    }
    // focusRequester and onFocusChanged must come before the focusable that clickable adds,
    // because both act on the next focus target after them.
    this
        .focusRequester(requester)
        .onFocusChanged { if (it.isFocused) memory.focused(requester) }
}

// Interactive controls (buttons, options, settings rows/cells) draw their own accent border via
// this helper while focused. Only drawn when LocalDSFocusRing provides true.
private fun Modifier.dsFocusRing(interactionSource: MutableInteractionSource): Modifier = composed {
    // The local is read at each call site, so one subtree can turn rings on without affecting
    // others.
    if (!LocalDSFocusRing.current) return@composed Modifier
    val isFocused by interactionSource.collectIsFocusedAsState()
    drawWithContent {
        drawContent()
        if (isFocused) {
            // The stroke is centred on its path, so insetting by half the width keeps the whole
            // ring inside the bounds. A 2.5dp stroke at 2x density is inset 2.5px on each side.
            val stroke = 2.5.dp.toPx()
            val radius = 8.dp.toPx()
            drawRoundRect(
                color = DSColor.accentStart,
                topLeft = Offset(stroke / 2f, stroke / 2f),
                size = Size(size.width - stroke, size.height - stroke),
                cornerRadius = CornerRadius(radius, radius),
                style = Stroke(width = stroke),
            )
        }
    }
}

@Composable
fun DSText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = DSFont.body,
    color: Color = DSColor.textPrimary,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    textAlign: TextAlign? = null,
    // Other names for `style` that callers use.
    font: TextStyle = style,
    textStyle: TextStyle = font,
) {
    // The color argument always replaces the style's color, while a null textAlign keeps the
    // style's own alignment.
    val finalStyle = textStyle.copy(color = color, textAlign = textAlign ?: textStyle.textAlign)
    androidx.compose.foundation.text.BasicText(
        text = text,
        modifier = modifier,
        style = finalStyle,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        maxLines = maxLines,
        minLines = minLines
    )
}

fun Modifier.dsHoverable(interactionSource: MutableInteractionSource): Modifier =
    hoverable(interactionSource = interactionSource)

@Composable
fun rememberDSInteraction(): DSInteraction {
    val interactionSource = remember { MutableInteractionSource() }
    val hoveredState = interactionSource.collectIsHoveredAsState()
    val focusedState = interactionSource.collectIsFocusedAsState()
    // derivedStateOf makes readers recompose only when the combined result flips, not on every
    // hover or focus change.
    val isInteracting = remember(hoveredState, focusedState) {
        derivedStateOf { hoveredState.value || focusedState.value }
    }
    val pressed = interactionSource.collectIsPressedAsState()
    // Every value here is itself remembered and stable, so building DSInteraction once is enough.
    // Callers read the live State values through it.
    return remember {
        DSInteraction(
            source = interactionSource,
            hovered = isInteracting,
            pressed = pressed,
            focus = focusedState,
        )
    }
}
