package com.sylavia.tv.ui

import androidx.compose.runtime.Composable

import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.SeriesDetailViewModel

internal class SeriesDetailHeader(
    private val viewModel: SeriesDetailViewModel,
) {
    /**
     * Null year or rating is left out. The seasons label is always shown. No container here, so
     * the caller's layout arranges the items.
     */
    @Composable operator fun invoke() {
        // Year + seasons count.
        viewModel.displayYear?.let { DSText(it, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary) }
        DSText(viewModel.seasonsLabel, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary)
        viewModel.displayRating?.let { StarRating(it) }
    }
}
