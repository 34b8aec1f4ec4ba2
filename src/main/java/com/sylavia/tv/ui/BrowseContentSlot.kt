package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import com.sylavia.presentation.MainViewModel

/**
 * Binds the view model and content actions into BrowseContent.
 */
class BrowseContentSlot(
    private val viewModel: MainViewModel,
    private val actions: ContentActions,
) {
    @Composable
    fun Content() {
        BrowseContent(viewModel = viewModel, actions = actions)
    }
}
