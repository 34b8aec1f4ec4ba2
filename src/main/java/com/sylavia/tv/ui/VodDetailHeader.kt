package com.sylavia.tv.ui

import androidx.compose.runtime.Composable

import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.VODDetailViewModel

internal class VodDetailHeader(
    private val viewModel: VODDetailViewModel,
) {
    /**
     * Year, duration and rating are each skipped when null. If all three are null, nothing is
     * emitted.
     */
    @Composable operator fun invoke() {
        viewModel.displayYear
            ?.let { DSText(it, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary) }
        viewModel.displayDurationText
            ?.let { DSText(it, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary) }
        viewModel.displayRating?.let { StarRating(it) }
    }
}
