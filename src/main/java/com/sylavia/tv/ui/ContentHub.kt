/*
 * Builds a content type's hub screen for a TV interface: a vertical lazy list of horizontally
 * scrolling poster rails, with D-pad focus wired between them. ContentHub reads the rail lists
 * from MainViewModel and adds one list item for each non-empty rail. Every rail pairs a RailHeader
 * with a LazyRow under the railFocus modifier, which picks the entry target and rewinds the row
 * when focus leaves. Category rails and the catalog buttons go through contentHubOpen, which calls
 * the focus callback before changing model.selection. The small function classes at the end wrap
 * click handlers, focus-property blocks and lazy-list index lookups as named objects.
 */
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
import com.sylavia.presentation.i18n.Strings
import com.sylavia.core.model.Category
import androidx.compose.foundation.layout.width
import androidx.compose.ui.focus.FocusProperties

/**
 * Both vodRailItem and seriesRailItem size their cards with this value, so every hub poster has
 * the same width.
 */
internal val posterWidth = HubPosterWidth

/**
 * A content type's hub: rails of recently added, trending and top-rated titles, followed
 * by one rail per category and a final button that opens the full catalog. All rails share
 * the [RailHeader] row.
 */
@Composable
internal fun ContentHub(type: ContentType, model: MainViewModel, actions: ContentActions) {
    val s = LocalStrings.current
    val focusFirstContent = LocalFocusFirstContent.current
    // Used only as an effect key, so the rails reload when the size of the filtered set changes,
    // but not when its contents change and the size stays the same.
    val count = if (type == ContentType.Vod) model.filteredVODGroups.size else model.filteredSeriesGroups.size
    // The effect restarts whenever the type, that count, the preferred language or the UI language
    // code changes. Restarting cancels the previous run. For example, switching the UI language
    // calls loadHubRails(type) again for the hub on screen.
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
            // The spinner shows only while a load is running and both the trending and top-rated
            // lists are still empty. If either list already holds results, the reload runs without
            // a spinner. The recent rail does not affect this check.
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
            // Keys carry a "cat-" prefix. LazyColumn requires unique keys, so category ids must
            // not repeat within one type.
            items(vodSourceCategories, key = { "cat-${it.id}" }) { category ->
                categoryItem(category, model, actions, focusFirstContent)
            }
            // The catalog button is always the last item, even when there are no category rails.
            item { seeAllVodItem(s, focusFirstContent, model) }
        } else {
            if (model.recentSeriesGroups.isNotEmpty()) {
                item { recentSeriesItem(s, model.recentSeriesGroups, model, actions) }
            }
            // Same condition as the VOD branch, checked against the series trending and top-rated
            // lists.
            if (model.isLoadingHubRails && model.hubTrendingSeries.isEmpty() && model.hubTopRatedSeries.isEmpty()) {
                item { RailSpinner() }
            }
            if (model.hubTrendingSeries.isNotEmpty()) {
                item { trendingSeriesItem(s, model, actions) }
            }
            if (model.hubTopRatedSeries.isNotEmpty()) {
                item { topRatedSeriesItem(s, model, actions) }
            }
            val seriesSourceCategories = model.filteredCategories(ContentType.Series)
            items(seriesSourceCategories, key = { "cat-${it.id}" }) { category ->
                categoryItem(category, model, actions, focusFirstContent)
            }
            item { seeAllSeriesItem(s, focusFirstContent, model) }
        }
    }
}

/**
 * Calls the focus callback first and only then assigns the new selection. Both the catalog buttons
 * and the category See-all handlers use this order.
 */
internal fun contentHubOpen(focusFirstContent: () -> Unit, model: MainViewModel, selection: SidebarSelection) {
    focusFirstContent()
    model.selection = selection
}

/** Loading spinner (design-system [DSSpinner]) shown while the hub rails load. */
@Composable internal fun RailSpinner() {
    // Fills the row width and centers the spinner, so it sits in the column where a rail would go.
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
        // Only category rails pass a non-null onSeeAll. The recent, trending and top-rated rails
        // therefore never show a pill.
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
    // Tracks whether focus is anywhere inside the rail, the header included, not just on one card.
    var hasFocus by remember { mutableStateOf(false) }
    LaunchedEffect(hasFocus) {
        // The sum is zero only when the row is already at its start, because index 0 with offset 0
        // is the only case. Any other position, such as index 3 with offset 0, triggers
        // scrollToItem(0).
        if (!hasFocus && listState.firstVisibleItemIndex + listState.firstVisibleItemScrollOffset > 0) {
            listState.scrollToItem(0)
        }
    }
    // onFocusChanged comes before focusGroup, so it sees the group's combined focus state rather
    // than a single child's.
    return onFocusChanged { hasFocus = it.hasFocus }
        .focusProperties {
            // Any other entry direction, or moving down when there is no pill, lands on
            // railRequester, which is attached to card 0. Because the row is rewound when focus
            // leaves, card 0 is composed and can take the request on the next entry.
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
    // These are remembered so the scroll position and focus requesters survive recomposition.
    // seeAllRequester is created even without a pill, but it is handed to railFocus only when
    // onSeeAll is set.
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
            // Items are keyed by group id, and the index is passed so that only card 0 receives
            // railRequester.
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
    // Same structure and focus wiring as VODRail, for series groups and SeriesPoster cards.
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
    // Padding applied before the clip sets the outer margin. The padding after dsClickable adds
    // vertical space inside the clickable card surface.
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

// ---- Hub items ----

@Composable
private fun recentVodItem(
    strings: Strings,
    recent: List<VODGroup>,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // No onSeeAll is passed, so this rail has no pill.
    VODRail(
        strings.recentlyAddedMovies,
        recent,
        viewModel,
        actions,
    )
}

@Composable
private fun trendingVodItem(
    strings: Strings,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // Reads the list straight from the model, so the rail updates when loadHubRails fills
    // hubTrendingVOD.
    VODRail(
        strings.trendingNow,
        viewModel.hubTrendingVOD,
        viewModel,
        actions,
    )
}

@Composable
private fun topRatedVodItem(
    strings: Strings,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    VODRail(
        strings.topRatedMovies,
        viewModel.hubTopRatedVOD,
        viewModel,
        actions,
    )
}

@Composable
private fun seeAllVodItem(
    strings: Strings,
    focusFirst: () -> Unit,
    viewModel: MainViewModel,
) {
    val seeAllMovies = strings.seeAllMovies
    // remember is keyed on focusFirst and viewModel, so the click lambda keeps the same instance
    // across recompositions until one of those changes.
    val onClick = remember(focusFirst, viewModel) {
        { contentHubOpen(focusFirst, viewModel, SidebarSelection.AllOfType(ContentType.Vod)) }
    }
    SeeAllCatalogButton(seeAllMovies, onClick)
}

@Composable
private fun recentSeriesItem(
    strings: Strings,
    recent: List<SeriesGroup>,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // Series counterpart of recentVodItem, likewise without a pill.
    SeriesRail(
        strings.recentlyAddedSeries,
        recent,
        viewModel,
        actions,
    )
}

@Composable
private fun trendingSeriesItem(
    strings: Strings,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    SeriesRail(
        strings.trendingNow,
        viewModel.hubTrendingSeries,
        viewModel,
        actions,
    )
}

@Composable
private fun topRatedSeriesItem(
    strings: Strings,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    SeriesRail(
        strings.topRatedSeries,
        viewModel.hubTopRatedSeries,
        viewModel,
        actions,
    )
}

@Composable
private fun seeAllSeriesItem(
    strings: Strings,
    focusFirst: () -> Unit,
    viewModel: MainViewModel,
) {
    val seeAllSeries = strings.seeAllSeries
    // Same caching as seeAllVodItem, selecting the full series catalog instead.
    val onClick = remember(focusFirst, viewModel) {
        { contentHubOpen(focusFirst, viewModel, SidebarSelection.AllOfType(ContentType.Series)) }
    }
    SeeAllCatalogButton(seeAllSeries, onClick)
}

/** The rail of one category: its movies for a VOD category, its series otherwise. */
@Composable
private fun categoryItem(
    cat: Category,
    viewModel: MainViewModel,
    contentActions: ContentActions,
    focusFirst: () -> Unit,
) {
    // The category's own type chooses between the movie and series preview, not the hub's type. If
    // the preview is empty, this item emits nothing.
    if (cat.type == ContentType.Vod) {
        val movies = viewModel.hubCategoryPreviewVOD(cat.id)
        if (movies.isNotEmpty()) {
            VODRail(
                cat.name,
                movies,
                viewModel,
                contentActions,
                remember(focusFirst, viewModel, cat) {
                    OpenMovieCategory(cat, focusFirst, viewModel)
                },
            )
        }
    } else {
        // Series branch: same pattern, using the series preview and OpenSeriesCategory.
        val shows = viewModel.hubCategoryPreviewSeries(cat.id)
        if (shows.isNotEmpty()) {
            SeriesRail(
                cat.name,
                shows,
                viewModel,
                contentActions,
                remember(focusFirst, viewModel, cat) {
                    OpenSeriesCategory(cat, focusFirst, viewModel)
                },
            )
        }
    }
}

/** One poster of the VOD rail; the first poster carries the rail's initial focus requester. */
@Composable
private fun vodRailItem(
    items: List<VODGroup>,
    index: Int,
    first: FocusRequester,
    onSeeAll: (() -> Unit)?,
    seeAll: FocusRequester,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // The index comes from itemsIndexed over the same list, so it is always in range here.
    val group = items[index]
    Box(
        modifier = Modifier
            .width(posterWidth)
            .then(if (index == 0) Modifier.focusRequester(first) else Modifier)
            .focusProperties(remember(onSeeAll) { VodSeeAllFocus(onSeeAll, seeAll) }),
        contentAlignment = Alignment.TopStart,
    ) {
        VODPoster(group, viewModel, actions)
    }
}

@Composable
private fun seriesRailItem(
    items: List<SeriesGroup>,
    index: Int,
    first: FocusRequester,
    onSeeAll: (() -> Unit)?,
    seeAll: FocusRequester,
    viewModel: MainViewModel,
    contentActions: ContentActions,
) {
    val group = items[index]
    // Builds the same width-plus-requester modifier as vodRailItem, assembled in a run block.
    val modifier = run {
        val requesterModifier = if (index == 0) {
            Modifier.focusRequester(first)
        } else {
            Modifier
        }
        Modifier.width(posterWidth).then(requesterModifier)
    }
    Box(
        modifier = modifier
            .focusProperties(
                remember(onSeeAll) { SeriesSeeAllFocus(onSeeAll, seeAll) },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        SeriesPoster(group, viewModel, contentActions)
    }
}

/**
 * Click target for a VOD category rail's pill. It opens that category by its id.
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

/**
 * Series counterpart: the selection uses ContentType.Series with the category id.
 */
private class OpenSeriesCategory(
    val category: Category,
    val focusFirst: () -> Unit,
    val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        contentHubOpen(focusFirst, viewModel, SidebarSelection.CategorySelection(ContentType.Series, category.id))
    }
}

/**
 * onSeeAll is checked each time the block runs. When it is null, up is left unset and the default
 * focus search decides.
 */
internal class VodSeeAllFocus(
    val onSeeAll: (() -> Unit)?,
    val seeAll: FocusRequester,
) : Function1<FocusProperties, Unit> {
    override fun invoke(props: FocusProperties) {
        if (onSeeAll != null) props.up = seeAll
    }
}

/**
 * Same rule as VodSeeAllFocus, used by series cards.
 */
internal class SeriesSeeAllFocus(
    val onSeeAll: (() -> Unit)?,
    val seeAll: FocusRequester,
) : Function1<FocusProperties, Unit> {
    override fun invoke(props: FocusProperties) {
        if (onSeeAll != null) props.up = seeAll
    }
}

/**
 * Maps a lazy-list index to key(index, item). Despite the name, it works for any item type T.
 */
class VodRailKeyLambda<T>(
    val key: (Int, T) -> Any,
    val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Reports a null content type for every in-range index, so all items count as one type.
 */
class VodRailNullContentType<T>(
    val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails.
        items[index]
        return null
    }
}

/**
 * Same as VodRailKeyLambda, with the item type fixed to SeriesGroup.
 */
class SeriesRailKeyLambda(
    val key: (Int, SeriesGroup) -> Any,
    val items: List<SeriesGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Same as VodRailNullContentType, for a SeriesGroup list.
 */
class SeriesRailNullContentType(
    val items: List<SeriesGroup>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails.
        items[index]
        return null
    }
}

/**
 * The key depends only on the Category at that index, not on the index itself.
 */
class VodKeyLambda(
    val key: (Category) -> Any,
    val items: List<Category>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Returns whatever the contentType function gives for the Category at that index, which may be
 * null.
 */
class VodContentTypeLambda(
    val contentType: (Category) -> Any?,
    val items: List<Category>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for any argument. The Nothing? return type allows no other result.
 */
object VodContentTypeNull : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}

// Maps a lazy list index to the key of the item at that index.
class ItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    /**
     * The items list must be in the same order as the lazy list's indices, or keys will attach to
     * the wrong rows.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

// Maps a lazy list index to the content type of the item at that index.
class ItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

// Default content type for lazy list items: every item has none.
object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
