package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.ContentType
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.LocalStrings

// Shows the catalog error, if any, above the content picked by the sidebar selection.
@Composable
internal fun BrowseContent(viewModel: MainViewModel, actions: ContentActions) {
    val strings = LocalStrings.current
    Column(modifier = Modifier.fillMaxSize()) {
        // Error
        viewModel.error?.let {
            // The error only adds a line; the selected content below still renders.
            DSText(
                text = strings.message(it),
                modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp),
                color = DSColor.errorText,
            )
        }

        when (val selection = viewModel.selection) {
            is SidebarSelection.CategorySelection -> {
                when (selection.type) {
                    ContentType.Live -> {
                        // Only the live grid also gets the category id; the VOD and series grids
                        // get just the groups already filtered for it.
                        ChannelGrid(viewModel.filteredLiveGroups(selection.categoryId), viewModel, actions, selection.categoryId)
                    }
                    ContentType.Vod -> {
                        VODGrid(viewModel.filteredVODGroups(selection.categoryId), viewModel, actions)
                    }
                    ContentType.Series -> {
                        SeriesGrid(viewModel.filteredSeriesGroups(selection.categoryId), viewModel, actions)
                    }
                }
            }
            is SidebarSelection.AllOfType -> {
                when (selection.type) {
                    ContentType.Live -> {
                        // With no category picked, each type shows its whole filtered list.
                        ChannelGrid(viewModel.filteredLiveGroups, viewModel, actions)
                    }
                    ContentType.Vod -> {
                        VODGrid(viewModel.filteredVODGroups, viewModel, actions)
                    }
                    ContentType.Series -> {
                        SeriesGrid(viewModel.filteredSeriesGroups, viewModel, actions)
                    }
                }
            }
            is SidebarSelection.Hub -> {
                when (selection.type) {
                    // A live hub has no hub screen of its own; it shows the same full channel grid
                    // as choosing all live content.
                    ContentType.Live -> {
                        ChannelGrid(viewModel.filteredLiveGroups, viewModel, actions)
                    }
                    else -> {
                        ContentHub(selection.type, viewModel, actions)
                    }
                }
            }
            SidebarSelection.Favorites -> FavoritesContent(viewModel, actions)
            SidebarSelection.ContinueWatching -> ContinueWatchingContent(viewModel, actions)
            SidebarSelection.WatchLater -> WatchLaterContent(viewModel, actions)
        }
    }
}

// Closes the top-bar menu, then opens search.
private fun onTopBarSearchClick(actions: TopBarActions, menuOpen: MutableState<Boolean>) {
    // The menu flag is cleared before search opens, so the menu is already closed when search
    // appears.
    menuOpen.value = false
    actions.onSearch()
}
