package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText

/**
 * Draws one pill label. Every element of items must be a String.
 */
internal class InfoRowItem(private val items: List<Any>) {
    @Composable
    public final fun LazyItemScope.invoke(index: Int) {
        // A non-String element throws ClassCastException.
        val label = items[index] as String
        // Clip comes before background so the fill is round. Padding comes last so the text sits
        // inside the border.
        DSText(
            text = label,
            modifier = Modifier
                .clip(CircleShape)
                .background(DSColor.surfaceCard)
                .border(1.dp, DSColor.borderMedium, CircleShape)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            font = DSFont.footnote,
            color = DSColor.textSecondary,
            maxLines = 1
        )
    }
}
