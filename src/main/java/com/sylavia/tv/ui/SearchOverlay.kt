/*
 * Shows a modal search panel over a backdrop, with a text field on top and, once the query is
 * non-blank, a scrollable list of results below it. Typing reaches the view model through a
 * debounced effect. The panel renders whatever viewModel.searchResults holds as up to three
 * sections, each capped at a few rows. Choosing a row first closes the overlay and then hands the
 * item to ContentActions. Focus is moved by a counter: each time the text field reports focus, the
 * counter bumps and an effect tries to focus the first row of the first non-empty section, the
 * only row focusTargetModifier attaches the requester to.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSModalBackdrop
import com.sylavia.designsystem.components.DSRemoteImage
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.LocalStrings

import kotlinx.coroutines.delay

/**
 * Each section renders only the first four entries of its list via take; later entries have no row
 * in this overlay.
 */
private const val MAX_ROWS_PER_SECTION = 4

/** Global search overlay with results grouped into channels, movies and series. */
@Composable
fun SearchOverlay(
    viewModel: MainViewModel,
    query: String,
    onQueryChange: (String) -> Unit,
    actions: ContentActions,
    onDismiss: () -> Unit,
) {
    val strings = LocalStrings.current
    // Keyed on query, so each keystroke cancels the previous coroutine mid-delay; only a query
    // left unchanged for 250 ms reaches viewModel.search, and a blank query never triggers a
    // search.
    LaunchedEffect(query) {
        if (query.isBlank()) return@LaunchedEffect
        delay(250)
        viewModel.search(query)
    }
    // Lookup from category id to name, rebuilt only when the categories value changes; an id
    // missing from it yields an empty subtitle, which SearchResultRow then omits.
    val categoryNames = remember(viewModel.categories) { viewModel.categories.associate { it.id to it.name } }

    val focusRequester = remember { FocusRequester() }
    // Starts at 0, and the effect below ignores 0, so nothing is focused until TvTextField's
    // onFocused first fires and increments it.
    var resultsRevision by remember { mutableIntStateOf(0) }
    // Each bump retries focusing the first result for up to 10 frames, until it is attached.
    LaunchedEffect(resultsRevision) {
        if (resultsRevision == 0) return@LaunchedEffect
        repeat(10) {
            withFrameNanos { }
            // requestFocus throws while no node carries the requester, for example before the
            // result rows are composed; runCatching turns that into a retry on the next frame, and
            // after ten failures the effect gives up silently.
            if (runCatching { focusRequester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Placed first in the Box so the search column draws above it.
        DSModalBackdrop(onDismiss = onDismiss)
        Column(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 90.dp)
                    .width(480.dp)
                    .modalFocusTrap(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvTextField(
                value = query,
                onValueChange = onQueryChange,
                placeholder = strings.searchEverything,
                autoFocus = true,
                onFocused = { resultsRevision++ },
            )
            // The results panel exists only for a non-blank query; it reads searchResults
            // directly, so during the debounce it shows whatever the view model last produced.
            if (query.isNotBlank()) {
                val results = viewModel.searchResults
                // Section whose first row takes the initial focus (channels -> movies -> series).
                val initialSection =
                    when {
                        // Example: no channels but two movies gives 1, so the first movie row gets
                        // the requester; if all three lists are empty the value is 2 and no row
                        // receives it, leaving the retry loop to fail out.
                        results.liveGroups.isNotEmpty() -> 0
                        results.vod.isNotEmpty() -> 1
                        else -> 2
                    }
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 460.dp)
                            .shadow(
                                24.dp,
                                RoundedCornerShape(DSRadius.modal),
                                ambientColor = Color.Black.copy(alpha = 0.4f),
                                spotColor = Color.Black.copy(alpha = 0.4f),
                            )
                            .clip(RoundedCornerShape(DSRadius.modal))
                            .background(DSColor.surfaceSidebar)
                            .border(1.dp, DSColor.borderMedium, RoundedCornerShape(DSRadius.modal))
                            .verticalScroll(rememberScrollState())
                            .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // This message and the sections below are decided independently: each section
                    // still checks its own list, so the message depends only on what
                    // results.isEmpty reports.
                    if (results.isEmpty) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            DSText(strings.noResults, style = DSFont.footnote, color = DSColor.textTertiary)
                        }
                    }
                    if (results.liveGroups.isNotEmpty()) {
                        SearchSectionHeader(strings.channels)
                        results.liveGroups.take(MAX_ROWS_PER_SECTION).forEachIndexed { index, group ->
                            val variant = viewModel.liveVariantToShow(group)
                            SearchResultRow(
                                title = if (group.version != null) "${group.title} · ${group.version}" else group.title,
                                subtitle = categoryNames[variant.channel.categoryId] ?: "",
                                imageURL = variant.channel.logoURL,
                                modifier = focusTargetModifier(initialSection, focusRequester, section = 0, index),
                            ) {
                                // Every row closes the overlay before dispatching the action, the
                                // same order in all three sections.
                                onDismiss()
                                actions.playLive(group, variant)
                            }
                        }
                    }
                    if (results.vod.isNotEmpty()) {
                        SearchSectionHeader(strings.movies)
                        results.vod.take(MAX_ROWS_PER_SECTION).forEachIndexed { index, group ->
                            SearchResultRow(
                                title = group.title,
                                subtitle = categoryNames[group.categoryId] ?: "",
                                imageURL = group.primary.channel.logoURL,
                                modifier = focusTargetModifier(initialSection, focusRequester, section = 1, index),
                            ) {
                                onDismiss()
                                actions.openVOD(group)
                            }
                        }
                    }
                    if (results.series.isNotEmpty()) {
                        SearchSectionHeader(strings.series)
                        results.series.take(MAX_ROWS_PER_SECTION).forEachIndexed { index, group ->
                            SearchResultRow(
                                title = group.title,
                                subtitle = categoryNames[group.categoryId] ?: "",
                                imageURL = group.primary.series.coverURL,
                                modifier = focusTargetModifier(initialSection, focusRequester, section = 2, index),
                            ) {
                                onDismiss()
                                actions.openSeries(group)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns a modifier that carries the requester only for index 0 of the initial section. Example:
 * with initialSection 1, section 1 index 0 gets it, while section 0 rows and later movie rows get
 * a plain Modifier, so at most one node ever holds the requester.
 */
private fun focusTargetModifier(
    initialSection: Int,
    focusRequester: FocusRequester,
    section: Int,
    index: Int,
): Modifier =
    if (section == initialSection && index == 0) Modifier.focusRequester(focusRequester) else Modifier

@Composable
private fun SearchSectionHeader(title: String) {
    // The title is uppercased here, so callers pass the normal-case string from LocalStrings.
    DSText(
        text = title.uppercase(),
        style = DSFont.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        color = DSColor.textQuaternary,
        modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 2.dp),
    )
}

@Composable
private fun SearchResultRow(
    title: String,
    subtitle: String,
    imageURL: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Shared by the hover background and dsClickable, so hovering the row tints it with 5% white.
    val interaction = rememberDSInteraction()
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DSRadius.categoryRow))
                .background(if (interaction.isHovering) Color.White.copy(alpha = 0.05f) else Color.Transparent)
                .dsClickable(interaction.source, onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder is an empty Box filling the 44 dp clipped slot, so rows keep their
        // height and alignment while an image loads or when imageURL is null.
        DSRemoteImage(
            url = imageURL,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(8.dp)),
            120,
            placeholder = { Box(Modifier.fillMaxSize()) },
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            DSText(title, style = DSFont.bodySemibold, maxLines = 1)
            // An empty subtitle is skipped entirely rather than rendered as a blank line, so such
            // rows center their title alone.
            if (subtitle.isNotEmpty()) {
                DSText(subtitle, style = DSFont.footnote, color = DSColor.textTertiary, maxLines = 1)
            }
        }
    }
}
