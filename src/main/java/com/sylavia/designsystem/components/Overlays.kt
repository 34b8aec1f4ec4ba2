/*
 * Builds Compose overlay and settings pieces: a dropdown whose anchor toggles a popup menu of
 * rows, a modal panel, a dimming backdrop, a settings card and a striped poster placeholder. The
 * caller owns the dropdown's open state. DSDropdownMenu only reports toggles and dismissals
 * through onExpandedChange, and it shows its popup only while expanded is true. DSDropdownMenuRow
 * items go in the menu's content slot, which is laid out as a column. DSPosterPlaceholder picks
 * its tint by summing the title's code points with unicodeScalarSum and taking the remainder by
 * the palette size. It then draws DiagonalStripes beneath its icon and title.
 */
package com.sylavia.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.dsHoverAnimation

/**
 * Primitive overlay / settings components:
 *  - [DSDropdownMenu] anchor that opens a popup menu
 *  - [DSDropdownMenuRow] one row inside the open menu
 *  - [DSModalContainer] centered modal scaffolding
 *  - [DSModalBackdrop] dim backdrop that dismisses on tap
 *  - [DSSettingsCard] generic settings card (title + description + trailing
 *    content + body)
 *  - [DSPosterPlaceholder] striped, tinted poster placeholder
 */

/** Poster-tint palette. */
private val posterTints = listOf(
    Color(0xFF35383E),
    Color(0xFF353E37),
    Color(0xFF3A3540),
    Color(0xFF3E3733),
    Color(0xFF333B3E),
)

/**
 * Shows the anchor and, while expanded is true, a popup placed by DropdownPositionProvider.
 * Tapping the anchor reports the opposite of expanded. Dismissing the popup reports false, and
 * nothing changes on screen until the caller passes the new value back.
 */
@Composable
fun DSDropdownMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    alignment: DSDropdownAlignment = DSDropdownAlignment.BottomLeading,
    /** Optional width of the open menu. */
    width: Dp? = null,
    anchor: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Hovering the anchor fades it to 0.8 alpha, and the change is animated with dsHoverAnimation.
    val interaction = rememberDSInteraction()
    val alpha by animateFloatAsState(
        targetValue = if (interaction.isHovering) 0.8f else 1.0f,
        animationSpec = dsHoverAnimation(),
    )
    // The position provider works in pixels, so the 6dp gap is converted here; at a density of 2
    // it becomes 12px.
    val density = LocalDensity.current
    // The popup sits 6dp below the anchor.
    val yOffsetPx = with(density) { 6.dp.roundToPx() }

    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .alpha(alpha)
                .dsClickable(
                    interactionSource = interaction.source,
                    onClick = { onExpandedChange(!expanded) },
                ),
        ) { anchor() }

        // The popup is in the composition only while expanded is true. Closing it through
        // onExpandedChange removes it.
        if (expanded) {
            // Keyed on alignment and offset, so a new provider is built only when one of them
            // changes, not on every recomposition.
            val positionProvider = remember(alignment, yOffsetPx) {
                DropdownPositionProvider(alignment, yOffsetPx)
            }
            // Because focusable is true, outside taps and back presses go to onDismissRequest,
            // which asks the caller to close the menu.
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { onExpandedChange(false) },
                properties = PopupProperties(focusable = true),
            ) {
                // A null width falls back to 220dp.
                Column(
                    modifier = Modifier
                        .width(width ?: 220.dp)
                        .clip(RoundedCornerShape(DSRadius.modal))
                        .background(DSColor.menuBg)
                        .border(1.dp, DSColor.menuBorder, RoundedCornerShape(DSRadius.modal))
                        .padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    content = content,
                )
            }
        }
    }
}

/**
 * Renders one tappable menu entry that fills the menu's width. It takes a highlighted background
 * when selected or hovered.
 */
@Composable
fun DSDropdownMenuRow(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    /** Optional icon painted to the left of the row text. */
    icon: ImageVector? = null,
) {
    val interaction = rememberDSInteraction()
    // Selection wins over hover: a selected row keeps 0.06 white even while hovered, and an
    // unselected hovered row gets 0.04.
    val background = when {
        selected -> Color.White.copy(alpha = 0.06f)
        interaction.isHovering -> Color.White.copy(alpha = 0.04f)
        else -> Color.Transparent
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.categoryRow))
            .background(background)
            .dsClickable(interaction.source, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With an icon, the title is painted with the accent gradient and selected and hover do
        // not change its colour. Without an icon, colour follows selection and hover.
        if (icon != null) {
            // The icon takes the accent gradient.
            DSIcon(
                icon = icon,
                size = 12f,
                tint = DSGradient.accent,
            )
            // Gradient text: text masked by `DSGradient.accent` (BlendMode.SrcIn).
            DSText(
                text = text,
                modifier = Modifier.accentGradientText(),
                font = DSFont.footnote,
                maxLines = 1,
            )
        } else {
            // Text stays tertiary unless the row is selected or hovered.
            DSText(
                text = text,
                font = DSFont.footnote,
                color = if (selected || interaction.isHovering) DSColor.textPrimary else DSColor.textTertiary,
                maxLines = 1,
            )
        }
    }
}

/**
 * Tints whatever the modified node draws with the accent gradient, keeping the glyph shapes.
 */
private fun Modifier.accentGradientText(): Modifier = this
    .graphicsLayer {
        // The offscreen layer confines the blend to the text's own pixels. Without it, SrcIn would
        // blend against whatever lies behind the row and tint that too.
        compositingStrategy = CompositingStrategy.Offscreen
    }
    .drawWithContent {
        drawContent()
        // SrcIn keeps the gradient only where the text left pixels, so the gradient takes the
        // shape of the glyphs.
        drawRect(brush = DSGradient.accent, blendMode = BlendMode.SrcIn)
    }

/**
 * Centered modal scaffolding.
 */
@Composable
fun DSModalContainer(
    modifier: Modifier = Modifier,
    width: Dp = 400.dp,
    padding: Dp = 28.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(DSRadius.modal)
    Column(
        modifier = modifier
            .width(width)
            .clip(shape)
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, shape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Fills its parent with 30% black and calls onDismiss on any tap on it.
 */
@Composable
fun DSModalBackdrop(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A remembered source paired with a null indication lets taps register without a ripple or
    // other press feedback.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onDismiss,
            ),
    )
}

/**
 * Generic settings card — title/description/trailing/content scaffolding.
 */
@Composable
fun DSSettingsCard(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    accessory: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for clip and border so the 1dp outline matches the rounded corners.
    val shape = RoundedCornerShape(DSRadius.card)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DSColor.surfaceCard)
            .border(1.dp, DSColor.borderSubtle, shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title and subtitle the width left after the spacer and
            // accessory, so long text wraps instead of pushing the accessory out of the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                DSText(text = title, font = DSFont.bodySemibold, color = DSColor.textPrimary)
                DSText(
                    text = subtitle,
                    font = DSFont.footnote,
                    color = DSColor.textTertiary,
                )
            }
            Spacer(Modifier.width(12.dp))
            accessory()
        }
        // The body sits below the header row, separated by the card's 12dp spacing.
        content()
    }
}

/**
 * Striped poster placeholder, tinted by a color picked from the title.
 */
@Composable
fun DSPosterPlaceholder(
    title: String,
    modifier: Modifier = Modifier,
) {
    // The tint is recomputed only when the title changes. For example, "AB" sums to 65 + 66 = 131,
    // and 131 % 5 = 1 selects the second tint. An empty title sums to 0 and gets the first.
    val tint = remember(title) {
        // The remainder is always below posterTints.size, so the conversion to Int cannot
        // overflow.
        val index = (unicodeScalarSum(title) % posterTints.size).toInt()
        posterTints[index]
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(tint),
        contentAlignment = Alignment.Center,
    ) {
        // Diagonal stripe overlay at 0.05 alpha.
        DiagonalStripes()
        Column(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DSIcon(
                icon = ZoltIcons.starFill,
                size = 13f,
                tint = Color.White.copy(alpha = 0.32f),
            )
            // The title is capped at four centered lines.
            DSText(
                text = title,
                font = DSFont.monoSmall,
                color = Color.White.copy(alpha = 0.32f),
                maxLines = 4,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Sum of unicode-scalar values across a String. */
fun unicodeScalarSum(text: String): Long {
    // Adds each code point once: a valid surrogate pair counts as one combined value, and any
    // other char, including an unpaired surrogate, adds its own code.
    var sum = 0L
    var i = 0
    while (i < text.length) {
        val high = text[i]
        // The i + 1 bound stops a high surrogate at the end of the string from reading past it;
        // such a char falls to the else branch instead.
        if (Character.isHighSurrogate(high) && i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) {
            // For example, the pair D83D DE00 gives 0x10000 + (0x3D shl 10) + 0x200 = 0x1F600.
            val codePoint =
                0x10000 + ((high.code - 0xD800) shl 10) + (text[i + 1].code - 0xDC00)
            sum += codePoint
            i += 2
        } else {
            sum += high.code
            i += 1
        }
    }
    return sum
}

/**
 * Draws thin parallel lines falling 45 degrees to the right across its parent Box.
 */
@Composable
private fun BoxScope.DiagonalStripes() {
    // matchParentSize takes the Box's size without adding to its measured size.
    Canvas(modifier = Modifier.matchParentSize()) {
        val stripeSpacing = 16.dp.toPx()
        val diagonalThickness = 1.dp.toPx()
        val stripeColor = Color.White.copy(alpha = 0.05f)
        // Each line runs from (x, 0) to (x + height, height), so lines that start left of the box
        // still cross its lower-left part. For a 100x50 px box at a 16px step, x runs from -50 to
        // 142, giving 13 lines.
        val startOffset = -size.height
        var x = startOffset
        while (x < size.width + size.height) {
            drawLine(
                color = stripeColor,
                start = Offset(x, 0f),
                end = Offset(x + size.height, size.height),
                strokeWidth = diagonalThickness,
            )
            // Lines are spaced 16dp apart horizontally.
            x += stripeSpacing
        }
    }
}
