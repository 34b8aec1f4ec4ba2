/*
 * Sidebar navigation rows and a segmented tab strip. Each row remembers its own interaction state
 * and hands interaction.source to dsClickable, so hover tracks the clickable area. Background is
 * picked in a fixed order: selected first, then hover, then transparent. The section header and
 * the tabs route that colour through animatedRowColor; the other rows set it directly. Selection
 * is owned by the caller: these components only draw the given state and report clicks through
 * callbacks.
 */
package com.sylavia.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.dsHoverAnimation

// Icons sit in a fixed 16dp column, centered, so the labels line up.
@Composable
private fun SidebarIcon(icon: ImageVector, selected: Boolean) {
    // Both branches use the same 13f size and only the tint differs, so selecting a row never
    // shifts its label.
    Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) {
        if (selected) DSIcon(icon, size = 13f, tint = DSGradient.accent)
        else DSIcon(icon, size = 13f, tint = DSColor.textSecondary)
    }
}

/** Sidebar row — 13pt icon (accent gradient when active) + single-line label.
 *  Active: navActiveBackground + primary text. 10dp padding.
 *  Locked rows append a small `lock.fill` glyph and ignore clicks.
 */
@Composable
fun DSNavRow(
    icon: ImageVector,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
) {
    val interaction = rememberDSInteraction()
    // Selection outranks hover: a hovered selected row keeps navActiveBackground. This colour
    // switches at once, with no animation.
    val bg = when {
        selected -> DSColor.navActiveBackground
        interaction.isHovering -> Color.White.copy(alpha = 0.05f)
        else -> Color.Transparent
    }
    val labelStyle = if (selected) DSFont.bodySemibold else DSFont.bodyMedium
    val labelColor = if (selected) DSColor.textPrimary else DSColor.textSecondary
    // A locked row still gets dsClickable with the same source, so it still takes hover tint. Only
    // the lambda drops the click.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.navRow))
            .background(bg)
            .dsClickable(interaction.source) { if (!locked) onClick() }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SidebarIcon(icon, selected)
        // weight(1f) gives the label all leftover width, so the lock glyph stays pinned to the
        // end. maxLines = 1 keeps every row one line tall.
        DSText(title, Modifier.weight(1f), labelStyle, labelColor, maxLines = 1)
        if (locked) {
            DSIcon(ZoltIcons.lockFill, size = 10f, tint = DSColor.textQuaternary)
        }
    }
}

/**
 * 主分区行：左侧区域选中分区，右侧按钮负责展开/折叠。
 */
@Composable
fun DSSidebarSectionHeaderRow(
    icon: ImageVector,
    title: String,
    selected: Boolean,
    expanded: Boolean,
    onSelect: () -> Unit,
    onToggleExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = rememberDSInteraction()
    // The chevron turns 90 degrees clockwise when expanded, from pointing right to pointing down,
    // and turns back to 0 when collapsed.
    val chevronRot by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = dsHoverAnimation(),
    )
    // Same selected-over-hover order as DSNavRow.
    val bg = animatedRowColor(
        when {
            selected -> DSColor.navActiveBackground
            interaction.isHovering -> Color.White.copy(alpha = 0.05f)
            else -> Color.Transparent
        },
    )
    val labelStyle = if (selected) DSFont.bodySemibold else DSFont.bodyMedium
    val labelColor = if (selected) DSColor.textPrimary else DSColor.textSecondary
    // The clip and background sit on the outer Row, so hovering the inner area tints the whole
    // row, the button strip included. Only 4dp of end padding is added here; the inner Row
    // supplies its own start, top and bottom padding.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.navRow))
            .background(bg)
            .padding(end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner area selects the section. The chevron button sits outside it, so
        // expanding or collapsing never selects. Hover highlighting follows interaction.source, which is
        // attached only to this area.
        Row(
            Modifier
                .weight(1f)
                .dsClickable(interaction.source, onClick = onSelect)
                .padding(start = 10.dp, top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SidebarIcon(icon, selected)
            // The title has no weight of its own, because the enclosing inner Row already takes
            // weight(1f) and pushes the button to the end.
            DSText(title, style = labelStyle, color = labelColor, maxLines = 1)
        }
        // The button keeps surfaceInput whatever the row's selection or hover state, and it has
        // its own click target.
        DSIconButton(
            onClick = onToggleExpand,
            size = 28.dp,
            cornerRadius = DSRadius.button,
            backgroundColor = DSColor.surfaceInput,
        ) {
            DSIcon(
                ZoltIcons.chevronRight,
                size = 10f,
                tint = DSColor.textSecondary,
                modifier = Modifier.rotate(chevronRot),
            )
        }
    }
}

/**
 * 分区下的次级类目（左侧缩进 40dp）。
 */
@Composable
fun DSSidebarCategoryRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interaction = rememberDSInteraction()
    // Alphas are lower than on the rows above. Selected uses 0.05f, the nav rows' hover tint, and
    // hover drops to 0.035f.
    val bg = when {
        selected -> Color.White.copy(alpha = 0.05f)
        interaction.isHovering -> Color.White.copy(alpha = 0.035f)
        else -> Color.Transparent
    }
    val style = DSFont.footnote
    val color = if (selected) DSColor.textPrimary else DSColor.textTertiary
    // The text itself is the click target. Padding comes after dsClickable, so the whole padded
    // area responds, including the 40dp indent.
    DSText(
        title,
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.categoryRow))
            .background(bg)
            .dsClickable(interaction.source, onClick = onClick)
            .padding(start = 40.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        style,
        color,
        maxLines = 1,
    )
}

/** Segmented tab strip. Active tab = surfaceCard + textPrimary.
 *  5dp gap, 3dp container padding. */
@Composable
fun DSSegmentedTabs(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The container radius is DSRadius.input plus 2dp, and the 3dp padding insets the tabs within
    // it. Alignment.Top keeps tabs level at the top if the selected and unselected styles differ
    // in height.
    Row(
        modifier
            .clip(RoundedCornerShape(DSRadius.input + 2.dp))
            .background(DSColor.surfaceInput)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty list draws only the padded container. A selectedIndex outside the items
        // highlights no tab.
        items.forEachIndexed { index, label ->
            val isSelected = index == selectedIndex
            // Interaction state is remembered by position in the loop, so hover state stays with
            // an index, not a label, if items change.
            val interaction = rememberDSInteraction()
            // Same order as the rows: selected gets surfaceCard, hover gets a faint white,
            // anything else is transparent.
            val bg = animatedRowColor(
                when {
                    isSelected -> DSColor.surfaceCard
                    interaction.isHovering -> Color.White.copy(alpha = 0.05f)
                    else -> Color.Transparent
                }
            )
            val style = if (isSelected) DSFont.bodySemibold else DSFont.footnote
            val color = if (isSelected) DSColor.textPrimary else DSColor.textQuaternary
            // weight(1f) gives each tab an equal share of the width left after the 5dp gaps,
            // whatever its label length. For three tabs that is one third of the width minus 10dp.
            // Clicking the selected tab still calls onSelect with its index.
            DSText(
                label, Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(DSRadius.categoryRow))
                    .background(bg)
                    .dsClickable(interaction.source) { onSelect(index) }
                    .padding(vertical = 8.dp),
                style, color,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
        }
    }
}
