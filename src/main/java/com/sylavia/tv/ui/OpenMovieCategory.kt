package com.sylavia.tv.ui

import com.sylavia.core.model.Category
import com.sylavia.core.model.ContentType
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection

/**
 * Click handler that opens the content hub filtered to one movie category (ContentType.Vod), found
 * by its id.
 */
private class OpenMovieCategory(
    val category: Category,
    val focusFirst: () -> Unit,
    val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        contentHubOpen(focusFirst, viewModel, SidebarSelection.CategorySelection(ContentType.Vod, category.id))
    }
}
