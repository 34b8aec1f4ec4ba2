/*
 * Builds the modal menu card for a content item, which may be a live channel group, a movie group,
 * a series group or a continue-watching entry. ContentMenuCard switches on the ContentMenuTarget
 * subtype to work out a title, an artwork URL and a list of MenuEntry rows. The play, favorite and
 * watch-later rows come from helper builders that read the current state from MainViewModel. A
 * click launches that row's suspend action in a coroutine scoped to the composition and records
 * the row's index, which drives each ContentMenuRow's spinner and enabled state; after the action
 * returns, the menu closes.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.WatchProgress
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSPosterPlaceholder
import com.sylavia.designsystem.components.DSRemoteImage
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.PlayerRequest
import com.sylavia.presentation.episodeCode
import com.sylavia.presentation.formatResumeTime
import com.sylavia.presentation.displayTitle
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import kotlinx.coroutines.launch

/**
 * The default is a lambda that does nothing, so an open request made outside any provider is
 * silently dropped.
 */
internal val LocalOpenContentMenu =
    staticCompositionLocalOf<(ContentMenuTarget) -> Unit> { {} }

@Composable
internal fun ContentMenuCard(
    target: ContentMenuTarget,
    viewModel: MainViewModel,
    actions: ContentActions,
    openPlayer: (PlayerRequest) -> Unit,
    onClose: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Only live targets use Fit for their logo in the header; all other targets crop their poster.
    val isLive = target is ContentMenuTarget.Live
    val title: String
    val logoURL: String?
    val entries: List<MenuEntry>
    when (target) {
        is ContentMenuTarget.Live -> {
            val g = target.group
            // Adds the version when one exists, so a group titled News with version HD reads "News
            // · HD".
            title = if (g.version != null) "${g.title} · ${g.version}" else g.title
            logoURL = target.shown.channel.logoURL
            // Plays target.shown, the variant the menu was opened from, rather than the group's
            // first variant.
            val playFn: suspend () -> Unit = remember(actions, g, target) { { actions.playLive(g, target.shown) } }
            entries = listOf(
                MenuEntry(strings.play, ZoltIcons.playFill, action = playFn),
                favoriteEntry(viewModel, strings, g.variants.map { it.channel.id }, target.shown.channel.id),
            )
        }
        is ContentMenuTarget.Vod -> {
            val g = target.group
            // Resume from the first variant that has watch progress.
            val resumeMovie = g.variants.firstOrNull { viewModel.watchProgressFraction(it.channel.id) != null }
            title = g.title
            logoURL = g.primary.channel.logoURL
            val ids = g.variants.map { it.channel.id }
            // Finds the WatchProgress row for the chosen variant to get its position; when no
            // variant has progress, this is null and the row reads as a fresh start.
            val resumeProgress = resumeMovie?.let { m -> viewModel.watchProgressItems.firstOrNull { it.id == m.channel.id } }
            val resumePoint = resumeProgress?.positionSeconds
            // Falls back to the group's primary variant when nothing has been watched.
            val playFn: suspend () -> Unit = remember(actions, g, resumeMovie, viewModel) {
                { actions.play(PlayerRequest.forMovie(g, resumeMovie ?: g.primary, viewModel.profileId)) }
            }
            entries = listOf(
                playEntry(strings, resumePoint, playFn = playFn),
                favoriteEntry(viewModel, strings, ids, g.primary.channel.id),
                watchLaterEntry(viewModel, strings, ids, g.primary.channel.id),
            )
        }
        is ContentMenuTarget.Series -> {
            val g = target.group
            title = g.title
            logoURL = g.primary.series.coverURL
            val seriesIds = g.variants.map { it.series.id }
            // Only the position is used here, and it picks between the resume label and the start
            // label.
            val resume = viewModel.seriesResumeItem(g)
            val resumePoint = resume?.positionSeconds
            // This row goes to playEntry as resumeProgress so the label can gain a season and
            // episode code.
            val resumeRow = viewModel.seriesResumeItem(g)
            val playFn: suspend () -> Unit = remember(viewModel, g, strings, openPlayer) {
                {
                    // When seriesPlayRequest returns null, no player opens, but the menu still
                    // closes once the action returns.
                    viewModel.seriesPlayRequest(g, strings)?.let { openPlayer(it) }
                    Unit
                }
            }
            entries = listOf(
                playEntry(strings, resumePoint, resumeRow, playFn),
                favoriteEntry(viewModel, strings, seriesIds, g.primary.series.id),
                watchLaterEntry(viewModel, strings, seriesIds, g.primary.series.id),
            )
        }
        is ContentMenuTarget.Progress -> {
            val item = target.item
            // An episode uses its series id, while an item without one uses its own id; favorites
            // and watch-later then act on that single id.
            val seriesId = item.seriesId ?: item.id
            val itemSeriesId = item.seriesId
            // Null when the item has no series id or the view model has no group for it.
            val openSeries = itemSeriesId?.let { viewModel.seriesGroup(it) }
            title = item.displayTitle
            logoURL = item.posterURL
            val resumePoint = item.positionSeconds
            val resumeFn: suspend () -> Unit = remember(actions, item) { suspend { actions.resume(item) } }
            // listOfNotNull drops the view-series row when openSeries is null; every other entry
            // is non-null.
            entries = listOfNotNull<MenuEntry>(
                playEntry(strings, resumePoint, item, resumeFn),
                // Only offered when the series group is known.
                openSeries?.let { g ->
                    MenuEntry(strings.viewSeries, ZoltIcons.playRectangleOnRectangle, action = { actions.openSeries(g) })
                },
                favoriteEntry(viewModel, strings, listOf(seriesId), seriesId),
                watchLaterEntry(viewModel, strings, listOf(seriesId), seriesId),
                MenuEntry(
                    strings.removeFromContinueWatching,
                    ZoltIcons.xmark,
                    action = { if (itemSeriesId != null) viewModel.removeSeriesWatchProgress(itemSeriesId) else viewModel.removeWatchProgress(item.id) },
                ),
            )
        }
    }

    // Holds the index of the running entry, or null when idle; remember keeps it across
    // recompositions.
    val loadingIndex = remember { mutableStateOf<Int?>(null) }

    Column(
        modifier = Modifier.ignoreHeldOk()
            .width(420.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header: artwork + title
        Row(
            modifier = Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DSRemoteImage(
                url = logoURL,
                modifier = Modifier.width(48.dp).height(72.dp)
                    .clip(RoundedCornerShape(6.dp)).background(DSColor.surfaceCard),
                maxPixelSize = 160,
                contentScale = if (isLive) ContentScale.Fit else ContentScale.Crop,
                placeholder = { DSPosterPlaceholder(title) },
            )
            DSText(text = title, font = DSFont.bodySemibold, maxLines = 3)
        }

        // Rows
        entries.forEachIndexed { index, entry ->
            // The running row shows a spinner; all rows ignore clicks while an
            // action runs.
            val isLoading = loadingIndex.value == index
            // Every row is disabled while any action runs, which blocks a second action from
            // starting.
            val isEnabled = loadingIndex.value == null
            // Keyed so the click lambda is rebuilt whenever the row's entry or index changes.
            val onClickEntry: () -> Unit = remember(scope, index, entry, onClose) {
                {
                    // The coroutine belongs to the card's composition, so if the card leaves
                    // composition it is cancelled before onClose is reached.
                    scope.launch {
                        // This is set before the action suspends, so the spinner shows for the
                        // whole action.
                        loadingIndex.value = index
                        entry.action()
                        loadingIndex.value = null
                        // The menu closes only after the action returns normally.
                        onClose()
                    }
                }
            }
            ContentMenuRow(
                entry = entry,
                loading = isLoading,
                enabled = isEnabled,
                onClick = onClickEntry,
            )
        }
    }
}

/**
 * Favorite state is read across all variant ids when the entry is built, and the toggle receives
 * the full list together with the shown id.
 */
private fun favoriteEntry(viewModel: MainViewModel, strings: Strings, ids: List<String>, shownId: String) =
    MenuEntry(
        label = if (viewModel.isFavorite(ids)) strings.removeFromFavorites else strings.addToFavorites,
        icon = if (viewModel.isFavorite(ids)) ZoltIcons.starFill else ZoltIcons.star,
        isAccent = viewModel.isFavorite(ids),
        action = { viewModel.toggleFavorite(ids, shownId) },
    )

/**
 * This mirrors favoriteEntry and reads watch-later state over the whole id list when the row is
 * built.
 */
private fun watchLaterEntry(viewModel: MainViewModel, strings: Strings, ids: List<String>, shownId: String) =
    MenuEntry(
        label = if (viewModel.isWatchLater(ids)) strings.removeFromWatchLater else strings.addToWatchLater,
        icon = if (viewModel.isWatchLater(ids)) ZoltIcons.clockFill else ZoltIcons.clock,
        isAccent = viewModel.isWatchLater(ids),
        action = { viewModel.toggleWatchLater(ids, shownId) },
    )

/**
 * Shared by the movie, series and continue-watching targets; resumeProgress only adds the episode
 * suffix.
 */
private fun playEntry(
    strings: Strings,
    resumePoint: Double?,
    resumeProgress: WatchProgress? = null,
    playFn: suspend () -> Unit,
): MenuEntry {
    // A non-null position gives the resume label, formatted by formatResumeTime, and a null
    // position gives the plain start label.
    val label = resumePoint?.let { strings.resumeAt(formatResumeTime(it)) } ?: strings.start
    // Episode code suffix when the progress has both season and episode.
    val suffix = resumeProgress?.let { r ->
        val s = r.season
        val e = r.episodeNumber
        // A row with a season but no episode number, or the reverse, gets no suffix.
        if (s != null && e != null) episodeCode(s, e) else null
    }
    // The label and the episode code are joined with " · ", the same separator the live title
    // uses.
    val fullLabel = if (suffix != null) "$label · $suffix" else label
    return MenuEntry(label = fullLabel, icon = ZoltIcons.playFill, action = playFn)
}

@Composable
private fun ContentMenuRow(entry: MenuEntry, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val interaction = rememberDSInteraction()

    // The row still shows the hover highlight while disabled, but the click handler does nothing.
    Row(
        modifier = Modifier.fillMaxWidth().height(46.dp)
            .clip(RoundedCornerShape(DSRadius.button))
            .background(if (interaction.isHovering) Color.White.copy(alpha = 0.06f) else Color.Transparent)
            .dsClickable(
                interaction.source,
                onClick = { if (enabled) onClick() },
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 18dp box keeps the label in the same place whether it holds the spinner or the
        // icon.
        Box(modifier = Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            if (loading) {
                DSSpinner(size = 16.dp)
            } else {
                DSIcon(
                    icon = entry.icon,
                    size = 16f,
                    color = if (entry.isAccent) DSColor.accentStart else DSColor.textSecondary,
                )
            }
        }
        // A single line keeps every row at the fixed 46dp height.
        DSText(text = entry.label, font = DSFont.bodyMedium, maxLines = 1)
    }
}
