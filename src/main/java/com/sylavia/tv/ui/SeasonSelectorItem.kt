package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.i18n.Strings

/**
 * Renders one season chip. `index` is the position in `seasons`, not the season number, and must
 * be within `seasons`.
 */
internal class SeasonSelectorItem(
    private val selectedIndex: Int,
    private val strings: Strings,
    private val seasons: List<Int>,
    private val onSelect: (Int) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The active state is found by list position, so `selectedIndex` must use the same
        // positions as `seasons`.
        val active = index == selectedIndex
        val interaction = rememberDSInteraction()
        // Clip comes first so the background is rounded. Clickable comes before padding so the
        // padded area also takes clicks.
        DSText(
            text = strings.season(seasons[index]),
            textStyle = if (active) DSFont.bodyMedium else DSFont.footnote,
            color = if (active) DSColor.textPrimary else DSColor.textQuaternary,
            modifier = Modifier
                .clip(CircleShape)
                .background(if (active) DSColor.surfaceCard else Color.Transparent)
                .border(1.dp, if (active) DSColor.borderMedium else Color.Transparent, CircleShape)
                .dsClickable(interaction.source, onClick = { onSelect(index) })
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
