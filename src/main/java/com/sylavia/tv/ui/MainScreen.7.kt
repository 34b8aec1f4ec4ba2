package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.WatchProgress
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.LocalStrings

@Composable
private fun ContinueWatchingContent(viewModel: MainViewModel, actions: ContentActions) {
    val s = LocalStrings.current
    // Ergänzt fehlende Episodennummern, einmal beim ersten Aufbau.
    LaunchedEffect(Unit) { viewModel.fillMissingEpisodeNumbers() }

    val entries = viewModel.continueWatchingEntries
    // With no entries the early return skips the column, so at least one section below is always
    // non-empty.
    if (entries.isEmpty()) {
        EmptyState(
            title = s.emptyContinueTitle,
            icon = ZoltIcons.playCircle,
            body = s.emptyContinueText
        )
        return
    }
    // Read here because the onMenu lambda below is not composable and cannot read a
    // CompositionLocal itself.
    val openMenu = LocalOpenContentMenu.current

    // Eintrag-Wahl bleibt zweigeteilt: mit `seriesId` wird der Eintrag direkt fortgesetzt,
    // ohne seriesId sucht viewModel.vodGroups die passende Group und öffnet sie; ohne Treffer
    // wird ebenfalls resume(entry) aufgerufen.
    val (seriesProgress, movieProgress) = entries.partition { it.seriesId != null }
    // Movies first, then Series — one poster wrap-grid per section.
    // The vertical scroll lives on the whole column so both sections flow together.
    val progressCell: @Composable (WatchProgress) -> Unit = { entry ->
        val onResume = {
            val sid = entry.seriesId
            val group = if (sid == null)
                viewModel.vodGroups.firstOrNull { g -> g.variants.any { it.channel.id == entry.id } }
            else null
            if (group != null) actions.openVOD(group) else actions.resume(entry)
        }
        val onMenu: () -> Unit = { openMenu(ContentMenuTarget.Progress(entry)) }
        ContinueWatchingCell(entry = entry, onResume = onResume, onMenu = onMenu)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // An empty section is left out entirely, header included.
        if (movieProgress.isNotEmpty()) {
            SectionHeader(s.movies)
            PosterWrapGrid(items = movieProgress, cell = progressCell)
        }
        if (seriesProgress.isNotEmpty()) {
            SectionHeader(s.series)
            PosterWrapGrid(items = seriesProgress, cell = progressCell)
        }
    }
}

/** Anzahl Items der aktuellen Auswahl. */
private fun itemCount(viewModel: MainViewModel): Int {
    val sel = viewModel.selection
    // This when is an expression without an else branch, so a new selection kind or content type
    // must be handled here to compile.
    return when (sel) {
        SidebarSelection.Favorites -> viewModel.favoriteIds.size
        SidebarSelection.ContinueWatching -> viewModel.continueWatchingEntries.size
        SidebarSelection.WatchLater -> viewModel.watchLaterIds.size
        is SidebarSelection.Hub, is SidebarSelection.AllOfType -> {
            // The when branch guarantees sel is a Hub or an AllOfType, so the hard cast after the
            // safe cast cannot fail.
            val type = (sel as? SidebarSelection.Hub)?.type ?: (sel as SidebarSelection.AllOfType).type
            when (type) {
                ContentType.Live -> viewModel.filteredLiveGroups.size
                ContentType.Vod -> viewModel.filteredVODGroups.size
                ContentType.Series -> viewModel.filteredSeriesGroups.size
            }
        }
        is SidebarSelection.CategorySelection -> when (sel.type) {
            ContentType.Live -> viewModel.filteredLiveGroups(sel.categoryId).size
            ContentType.Vod -> viewModel.filteredVODGroups(sel.categoryId).size
            ContentType.Series -> viewModel.filteredSeriesGroups(sel.categoryId).size
        }
    }
}
