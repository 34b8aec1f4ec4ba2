package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.ContentType
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.LocalStrings

internal val posterWidth = hubPosterWidth

/**
 * A content type's hub: rails of recently added, trending and top-rated titles, followed
 * by one rail per category and a final button that opens the full catalog. All rails share
 * the [RailHeader] row.
 */
@Composable
internal fun ContentHub(type: ContentType, model: MainViewModel, actions: ContentActions) {
    val s = LocalStrings.current
    val focusFirstContent = LocalFocusFirstContent.current
    val count = if (type == ContentType.Vod) model.filteredVODGroups.size else model.filteredSeriesGroups.size
    // Reloads the hub rails whenever the content type, the number of filtered groups or either
    // language changes. Because only the group count is a key, a filter change that keeps the same
    // count does not reload the rails.
    LaunchedEffect(type, count, model.preferredLanguage, s.languageCode) {
        model.loadHubRails(type)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(26.dp)
    ) {
        if (type == ContentType.Vod) {
            // VOD hub: recently added, trending and top rated rails, one rail per category,
            // then the catalog button.
            if (model.recentVODGroups.isNotEmpty()) {
                item { recentVodItem(s, model.recentVODGroups, model, actions) }
            }
            // The spinner shows only while loading and while both trending and top-rated are still
            // empty. During a reload that already has rails, those rails stay on screen and no
            // spinner is added.
            if (model.isLoadingHubRails && model.hubTrendingVOD.isEmpty() && model.hubTopRatedVOD.isEmpty()) {
                item { RailSpinner() }
            }
            if (model.hubTrendingVOD.isNotEmpty()) {
                item { trendingVodItem(s, model, actions) }
            }
            if (model.hubTopRatedVOD.isNotEmpty()) {
                item { topRatedVodItem(s, model, actions) }
            }
            val vodSourceCategories = model.filteredCategories(ContentType.Vod)
            // Keyed by category id, so each category rail keeps its own state, such as scroll
            // position, when categories are added or reordered.
            items(vodSourceCategories, key = { "cat-${it.id}" }) { category ->
                categoryItem(category, model, actions, focusFirstContent)
            }
            item { seeAllVodItem(s, focusFirstContent, model) }
        } else {
            if (model.recentSeriesGroups.isNotEmpty()) {
                item { recentSeriesItem(s, model.recentSeriesGroups, model, actions) }
            }
            if (model.isLoadingHubRails && model.hubTrendingSeries.isEmpty() && model.hubTopRatedSeries.isEmpty()) {
                item { RailSpinner() }
            }
            if (model.hubTrendingSeries.isNotEmpty()) {
                item { trendingSeriesItem(s, model, actions) }
            }
            if (model.hubTopRatedSeries.isNotEmpty()) {
                item { topRatedSeriesItem(s, model, actions) }
            }
            val seriesArrangement = model.filteredCategories(ContentType.Series)
            items(seriesArrangement, key = { "cat-${it.id}" }) { category ->
                categoryItem(category, model, actions, focusFirstContent)
            }
            item { seeAllSeriesItem(s, focusFirstContent, model) }
        }
    }
}

internal fun openContentHub(focusFirstContent: () -> Unit, model: MainViewModel, selection: SidebarSelection) {
    focusFirstContent()
    model.setSelection(selection)
}

/** Loading spinner (design-system [DSSpinner]) shown while the hub rails load. */
@Composable internal fun RailSpinner() {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        DSSpinner(size = 22.dp)
    }
}

/** A rail header row: title plus an optional "See all" pill. */
@Composable
private fun RailHeader(title: String, onSeeAll: (() -> Unit)?, seeAllRequester: FocusRequester, railRequester: FocusRequester) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rail titles use the shared SectionTitle type held at 20sp / Medium.
        DSText(title, style = DSFont.sectionTitle.copy(fontSize = 20.sp, fontWeight = FontWeight.Medium), maxLines = 1)
        if (onSeeAll != null) {
            val interaction = rememberDSInteraction()
            DSText(
                LocalStrings.current.seeAll,
                modifier = Modifier
                    .focusRequester(seeAllRequester)
                    .focusProperties { down = railRequester }
                    .clip(RoundedCornerShape(DSRadius.button))
                    .background(DSColor.surfaceInput)
                    .dsClickable(interaction.source, onClick = onSeeAll)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = DSFont.bodyMedium,
                color = DSColor.textPrimary,
                maxLines = 1
            )
        }
    }
}

/**
 * Shared rail focus handling: when focus leaves the rail entirely, scroll it back to the
 * start so the next entry opens on the first card. Entering the rail while moving down
 * lands on the header's See-all pill when there is one, otherwise on the rail's requester.
 */
@Composable
private fun Modifier.railFocus(
    listState: LazyListState,
    railRequester: FocusRequester,
    seeAllRequester: FocusRequester?
): Modifier {
    var hasFocus by remember { mutableStateOf(false) }
    // Keyed on hasFocus, so the check runs each time focus enters or leaves the rail. Only leaving
    // can trigger the scroll.
    LaunchedEffect(hasFocus) {
        // Index and offset are both non-negative, so their sum is zero only when the rail is
        // already at its start. This also skips the initial run, where hasFocus starts false.
        if (!hasFocus && listState.firstVisibleItemIndex + listState.firstVisibleItemScrollOffset > 0) {
            listState.scrollToItem(0)
        }
    }
    // hasFocus is true while the rail or any card or pill inside it holds focus. Moves between
    // cards therefore do not count as leaving.
    return onFocusChanged { hasFocus = it.hasFocus }
        .focusProperties {
            // Only a downward entry goes to the See-all pill. Entry from any other direction, or
            // into a rail without a pill, goes to railRequester.
            enter = { from -> if (from == FocusDirection.Down && seeAllRequester != null) seeAllRequester else railRequester }
        }
        .focusGroup()
}

@Composable
internal fun VODRail(
    title: String,
    items: List<VODGroup>,
    model: MainViewModel,
    actions: ContentActions,
    onSeeAll: (() -> Unit)? = null
) {
    val listState = rememberLazyListState()
    val railRequester = remember { FocusRequester() }
    val seeAllRequester = remember { FocusRequester() }
    Column(
        modifier = Modifier.railFocus(listState, railRequester, if (onSeeAll != null) seeAllRequester else null),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RailHeader(title, onSeeAll, seeAllRequester = seeAllRequester, railRequester = railRequester)
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Cards are keyed by group id, so duplicate ids within one rail would be rejected by
            // the lazy list.
            itemsIndexed(items, key = { _, it -> it.id }) { index, it ->
                vodRailItem(items, index, railRequester, onSeeAll, seeAllRequester, model, actions)
            }
        }
    }
}

@Composable
internal fun SeriesRail(
    title: String,
    items: List<SeriesGroup>,
    model: MainViewModel,
    actions: ContentActions,
    onSeeAll: (() -> Unit)? = null
) {
    val listState = rememberLazyListState()
    val railRequester = remember { FocusRequester() }
    val seeAllRequester = remember { FocusRequester() }
    Column(
        modifier = Modifier.railFocus(listState, railRequester, if (onSeeAll != null) seeAllRequester else null),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        RailHeader(title, onSeeAll, seeAllRequester = seeAllRequester, railRequester = railRequester)
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            itemsIndexed(items, key = { _, it -> it.id }) { index, it ->
                seriesRailItem(items, index, railRequester, onSeeAll, seeAllRequester, model, actions)
            }
        }
    }
}

/** A full-width card-styled button with a centered label. */
@Composable
internal fun SeeAllCatalogButton(title: String, onClick: () -> Unit) {
    val interaction = rememberDSInteraction()
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, bottom = 12.dp)
            .clip(RoundedCornerShape(DSRadius.card))
            .background(DSColor.surfaceCard)
            .dsClickable(interaction.source, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        DSText(
            title,
            style = DSFont.bodySemibold
        )
    }
}
