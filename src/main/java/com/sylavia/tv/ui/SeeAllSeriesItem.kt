package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sylavia.core.model.ContentType
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.Strings

/**
 * Lazy list item with a button that opens the content hub on every series.
 */
private class SeeAllSeriesItem(
    val strings: Strings,
    val focusFirst: () -> Unit,
    val viewModel: MainViewModel,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        val seeAllSeries = strings.seeAllSeries
        // Remembered so the button keeps one click lambda across recompositions until focusFirst
        // or viewModel changes.
        val onClick = remember(focusFirst, viewModel) {
            { contentHubOpen(focusFirst, viewModel, SidebarSelection.AllOfType(ContentType.Series)) }
        }
        SeeAllCatalogButton(seeAllSeries, onClick)
    }
}
