/*
 * Builds the TV navigation rail, the category list for one content type, and the profile card with
 * its account dropdown. The rail and the category column both read and write
 * `viewModel.selection`. Clicking a row sets the selection and then calls the navigation
 * callbacks. Each focus group hands one shared FocusRequester to its active row only. It counts
 * entries of focus from outside the group in `wakeCount`, and a LaunchedEffect keyed on that count
 * waits a frame and moves focus onto the active row. Small helpers map each ContentType to its
 * title, icon and "All" label.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.Profile
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSDropdownAlignment
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.DSDropdownMenu
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.designsystem.components.DSProBadge
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import kotlinx.coroutines.launch
import com.sylavia.core.model.Category
import androidx.compose.foundation.lazy.LazyListState

// zolt: allow-hex-color

//region Main Sidebar

private val categoryColumnBackground = Color(0xFF282828)

/**
 * The active media family for the Sidebar's grouping logic. `null` for
 * Favorites / Continue / Watch Later, which sit above the content families.
 */
fun sectionOf(selection: SidebarSelection): ContentType? = when (selection) {
    is SidebarSelection.Hub -> selection.type
    is SidebarSelection.AllOfType -> selection.type
    is SidebarSelection.CategorySelection -> selection.type
    else -> null
}

/**
 * Sidebar.
 *
 * Flat structure: three system rows (Favorites/Continue/WatchLater) then the
 * three content families (Live TV/Movies/Series).
 */
@Composable
fun Sidebar(
    viewModel: MainViewModel,
    hidden: Boolean,
    onNavigate: () -> Unit,
    locked: Boolean = true,
    onUpgrade: () -> Unit = {},
) {
    val s = LocalStrings.current
    // While hidden, no content family is highlighted, and `hasSelectedRow` below is false, so
    // entering the rail falls back to default focus.
    val selectedSection = if (hidden) null else sectionOf(viewModel.selection)
    // Passed through `requesterFor`, so it is attached to at most one row: the selection is a
    // single value, which matches at most one system row or one family, never both.
    val rowRequester = remember { FocusRequester() }
    // True exactly when some row will carry `rowRequester`. If the selection is some other
    // SidebarSelection, no row has it, so the focus-entry redirect and the wake effect both stand
    // down.
    val hasSelectedRow = !hidden && (
        selectedSection != null
            || viewModel.selection == SidebarSelection.Favorites
            || viewModel.selection == SidebarSelection.ContinueWatching
            || viewModel.selection == SidebarSelection.WatchLater)
    // Whether focus is anywhere inside the rail; updated by the column's onFocusChanged.
    val sidebarFocused = remember { mutableStateOf(false) }
    // Only the row holding the requester reports here (TvNavRow attaches its listener only then),
    // so this means "the active row has focus".
    val rowFocused = remember { mutableStateOf(false) }
    // Counts focus entries into the rail; each one moves focus onto the active row.
    val wakeCount = remember { mutableIntStateOf(0) }
    // Key 0 is the first composition; each later value is one new entry of focus into the rail.
    LaunchedEffect(wakeCount.intValue) {
        // Nothing to do if focus already sits on the active row or no row holds the requester.
        if (wakeCount.intValue == 0 || rowFocused.value || !hasSelectedRow) return@LaunchedEffect
        // Waits one frame so focus traversal settles and the requester's row is attached before
        // the check below.
        withFrameNanos { }
        // Focus that only passed through the rail (a removed control's focus lands on the first
        // child on its way elsewhere) has moved on by then and is left where it went.
        if (!sidebarFocused.value) return@LaunchedEffect
        // Any failure is swallowed, so a missed request leaves focus where it landed rather than
        // crashing.
        try {
            rowRequester.requestFocus()
        } catch (_: Throwable) {
            // The row may not be attached yet; ignore.
        }
    }
    Column(
        modifier = Modifier
            .width(260.dp)
            .fillMaxHeight()
            .background(DSColor.surfaceSidebar)
            .padding(horizontal = 16.dp, vertical = 20.dp)
            .onFocusChanged {
                // Counts only the transition from outside to inside; moving between rows keeps
                // `hasFocus` true and does not bump the count.
                if (!sidebarFocused.value && it.hasFocus) wakeCount.intValue++
                sidebarFocused.value = it.hasFocus
            }
            // Enter the rail on the active row.
            .focusProperties {
                // Reads `hasSelectedRow` from the current composition; with no active row, entry
                // uses the default first-child behaviour.
                enter = { if (hasSelectedRow) rowRequester else FocusRequester.Default }
            }
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // System rows — Favorites / Continue / Watch Later.
        TvNavRow(
            icon = ZoltIcons.star, label = s.favorites,
            selected = isActive(hidden, viewModel, SidebarSelection.Favorites),
            onClick = { select(viewModel, onNavigate, SidebarSelection.Favorites) },
            requester = requesterFor(rowRequester, isActive(hidden, viewModel, SidebarSelection.Favorites)),
            onFocusChanged = { rowFocused.value = it },
        )
        // When `locked`, this row shows a lock icon and TvNavRow drops its clicks.
        TvNavRow(
            icon = ZoltIcons.playCircle, label = s.continueWatching, pro = locked,
            selected = isActive(hidden, viewModel, SidebarSelection.ContinueWatching),
            onClick = { select(viewModel, onNavigate, SidebarSelection.ContinueWatching) },
            requester = requesterFor(rowRequester, isActive(hidden, viewModel, SidebarSelection.ContinueWatching)),
            onFocusChanged = { rowFocused.value = it },
        )
        TvNavRow(
            icon = ZoltIcons.clock, label = s.watchLater,
            selected = isActive(hidden, viewModel, SidebarSelection.WatchLater),
            onClick = { select(viewModel, onNavigate, SidebarSelection.WatchLater) },
            requester = requesterFor(rowRequester, isActive(hidden, viewModel, SidebarSelection.WatchLater)),
            onFocusChanged = { rowFocused.value = it },
        )
        // One-pixel divider between the system rows and the content families.
        Box(
            Modifier.fillMaxWidth().padding(vertical = 6.dp)
                .height(1.dp).background(DSColor.borderSubtle),
        )
        // The order here is the on-screen order of the three family rows.
        listOf(ContentType.Live, ContentType.Vod, ContentType.Series).forEach { type ->
            val active = !hidden && sectionOf(viewModel.selection) == type
            // Live TV opens its full channel list (AllOfType), while Movies and Series open their
            // Hub.
            TvNavRow(
                icon = sectionIcon(type), label = sectionTitle(type, s),
                selected = active,
                onClick = {
                    val sel = if (type == ContentType.Live) SidebarSelection.AllOfType(type)
                              else SidebarSelection.Hub(type)
                    select(viewModel, onNavigate, sel)
                },
                requester = requesterFor(rowRequester, active),
                onFocusChanged = { rowFocused.value = it },
            )
        }
        // Pro upgrade card at the bottom of the rail.
        if (locked) {
            // The weighted spacer takes the leftover height of the full-height column, pushing the
            // card to the bottom.
            Spacer(Modifier.weight(1f))
            SidebarProCard(onUpgrade)
        }
    }
}

/**
 * Selection is set before `onNavigate`, so the navigation callback already sees the new selection.
 */
private fun select(viewModel: MainViewModel, onNavigate: () -> Unit, sel: SidebarSelection) {
    viewModel.selection = sel; onNavigate()
}
/**
 * Uses `==` against the given selection, so only an exact match counts as active.
 */
private fun isActive(hidden: Boolean, viewModel: MainViewModel, sel: SidebarSelection): Boolean =
    !hidden && viewModel.selection == sel

/** The rail's entry-landing requester goes to exactly one nav row — the active one. */
private fun requesterFor(
    rowRequester: FocusRequester, active: Boolean,
): FocusRequester? = rowRequester.takeIf { active }

/**
 * Renders one rail row: the selected fill wins over the hover fill, and text and icon switch to
 * the primary colour when selected.
 */
@Composable
private fun TvNavRow(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    pro: Boolean = false,
    requester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    val interaction = rememberDSInteraction()
    val fill = when {
        selected -> DSColor.navActiveBackground
        interaction.isHovering -> Color.White.copy(alpha = 0.05f)
        else -> Color.Transparent
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (requester != null) {
                // The focus listener is attached only alongside the requester, so inactive rows
                // never write to the shared `rowFocused` state.
                Modifier.focusRequester(requester).onFocusChanged { onFocusChanged(it.isFocused) }
            } else Modifier,
        )
        .clip(RoundedCornerShape(DSRadius.navRow))
        .background(fill)
        // Locked rows don't react to clicks.
        .dsClickable(interaction.source, onClick = { if (!pro) onClick() })
        .padding(horizontal = 16.dp, vertical = 14.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DSIcon(icon, size = 17.dp, tint = if (selected) DSColor.textPrimary else DSColor.textSecondary)
        DSText(
            text = label,
            style = DSFont.bodyMedium.copy(fontSize = 17.sp),
            color = if (selected) DSColor.textPrimary else DSColor.textSecondary,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The lock icon marks rows whose clicks are ignored.
        if (pro) DSIcon(ZoltIcons.lockFill, size = 12.dp, tint = DSColor.textQuaternary)
    }
}
//endregion

//region Category column
@Composable
fun CategoryColumn(
    type: ContentType,
    viewModel: MainViewModel,
    onNavigate: () -> Unit,
    onClose: () -> Unit = {},
) {
    val s = LocalStrings.current
    // Rows are built from this list; index 0 of the LazyColumn is the "All" row, so category i
    // sits at list index i + 1.
    val categories = viewModel.filteredCategories(type)
    val selection = viewModel.selection
    // Both AllOfType and Hub of this type map to the "All" row.
    val allActive = selection == SidebarSelection.AllOfType(type) || selection == SidebarSelection.Hub(type)
    // Index 0 is the "All" row; categories follow from index 1.
    val selectedIndex = if (allActive) 0
    else categories.indexOfFirst {
        // Example: a selection matching the category at list position 2 gives selectedIndex 3; no
        // match (-1) falls back to 0, the "All" row.
        selection == SidebarSelection.CategorySelection(type, it.id)
    }.let { if (it < 0) 0 else it + 1 }
    // Opens scrolled so the active row is the first visible one; being remembered, this applies
    // only when the state is first created.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    val activeItemFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val columnFocused = remember { mutableStateOf(false) }
    val activeRowFocused = remember { mutableStateOf(false) }
    // Re-keyed on `selectedIndex`, so the derived check always tests the current active row
    // against the laid-out items.
    val activeVisible = remember(selectedIndex) {
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.any { it.index == selectedIndex } }
    }
    // Counts focus entries into the column; each one moves focus onto the active row.
    val wakeCount = remember { mutableIntStateOf(0) }

    // Same wake pattern as the rail: runs once per new entry of focus into the column.
    LaunchedEffect(wakeCount.intValue) {
        // Unlike the rail, no "has active row" check is needed, because `selectedIndex` always
        // names a row, falling back to "All".
        if (wakeCount.intValue == 0 || activeRowFocused.value) return@LaunchedEffect
        if (!activeVisible.value) {
            // Scrolls first so the active row is composed and its requester attached before focus
            // is requested.
            scrollToActiveItem(listState, selectedIndex)
        }
        // Lets the scroll's layout happen before requesting focus.
        withFrameNanos { }
        try {
            activeItemFocusRequester.requestFocus()
        } catch (_: Throwable) {
            // The row may not be attached yet; ignore.
        }
    }

    Box(
        modifier = Modifier
            .onFocusChanged {
                // Counts only entries from outside, as in the rail.
                if (!columnFocused.value && it.hasFocus) wakeCount.intValue++
                // Leaving the column: bring the active row back into view.
                if (columnFocused.value && !it.hasFocus && !activeVisible.value) {
                    // onFocusChanged is not a suspend context, so the scroll runs in the
                    // remembered coroutine scope.
                    scope.launch { scrollToActiveItem(listState, selectedIndex) }
                }
                columnFocused.value = it.hasFocus
            }
            // Enter the column on the active row while it is on screen.
            .focusProperties {
                // When the active row is off screen, entry uses the default target; the wake
                // effect then scrolls to the active row and moves focus onto it.
                enter = { if (activeVisible.value) activeItemFocusRequester else FocusRequester.Default }
            }
            .focusGroup(),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier
                .width(210.dp)
                .fillMaxHeight()
                .background(categoryColumnBackground),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A fixed key keeps the "All" row apart from the category keys.
            item(key = "all") {
                categoryAllItem(type, s, allActive, selectedIndex, activeItemFocusRequester, viewModel, onNavigate, onClose, activeRowFocused)
            }
            // Keys come from `category.id`, so ids must be unique within the list, since
            // LazyColumn rejects repeated keys. CategoryItemType gives every category row a null
            // content type.
            items(categories.size, CategoryItemKey({ _, category -> category.id }, categories), CategoryItemType(categories)) { index ->
                categoryItemContent(index, categories, type, selection, selectedIndex, activeItemFocusRequester, viewModel, onNavigate, onClose, activeRowFocused)
            }
        }
    }
}

/** The synthetic "All" row at LazyList index 0. */
@Composable
private fun categoryAllItem(
    type: ContentType,
    strings: Strings,
    isAllActive: Boolean,
    activeIndex: Int,
    activeRow: FocusRequester?,
    viewModel: MainViewModel,
    onNavigate: () -> Unit,
    onCategoryChosen: () -> Unit,
    activeRowFocused: MutableState<Boolean>,
) {
    val label = allLabel(type, strings)
    // Only the active row gets the shared requester; here, only when "All" is at index 0.
    val rowRequester = if (activeIndex == 0) activeRow else null
    // Remembered without keys; it keeps writing the state object the parent passed in, which is
    // itself remembered.
    val onRowFocusChanged: (Boolean) -> Unit = remember {
        { focused ->
            activeRowFocused.value = focused
        }
    }
    val onRowSelect = remember(viewModel, onNavigate, onCategoryChosen, type) {
        {
            // Mirrors the rail: Live uses AllOfType, the other types use Hub, and both count as
            // `allActive`.
            val selection = when (type) {
                ContentType.Live -> SidebarSelection.AllOfType(type)
                else -> SidebarSelection.Hub(type)
            }
            selectCategory(
                viewModel = viewModel,
                onNavigate = onNavigate,
                onCategoryChosen = onCategoryChosen,
                selection = selection
            )
        }
    }
    CategoryRow(
        label = label,
        selected = isAllActive,
        requester = rowRequester,
        onFocusChanged = onRowFocusChanged,
        onClick = onRowSelect
    )
}

/** Data category rows at LazyList indices 1..N (category index = row index - 1). */
@Composable
private fun categoryItemContent(
    index: Int,
    items: List<Category>,
    type: ContentType,
    currentSelection: SidebarSelection,
    activeIndex: Int,
    activeRow: FocusRequester?,
    viewModel: MainViewModel,
    onNavigate: () -> Unit,
    onCategoryChosen: () -> Unit,
    activeRowFocused: MutableState<Boolean>,
) {
    // `index` is the category index; the LazyColumn row is `index + 1` because of the "All" row.
    val category = items[index]
    val selection = SidebarSelection.CategorySelection(type, category.id)
    val name = category.name
    // Uses the same `==` comparison that computed `selectedIndex`, so highlight and focus target
    // agree.
    val isSelected = currentSelection == selection
    // Example: category index 2 is list row 3, so it carries the requester only when `activeIndex`
    // is 3.
    val rowRequester = if (activeIndex == index + 1) activeRow else null
    val onRowFocusChanged: (Boolean) -> Unit = remember {
        { focused ->
            activeRowFocused.value = focused
        }
    }
    // Keyed on the selection, so the click handler is rebuilt if the row's category changes.
    val onRowSelect = remember(viewModel, onNavigate, onCategoryChosen, selection) {
        {
            selectCategory(
                viewModel = viewModel,
                onNavigate = onNavigate,
                onCategoryChosen = onCategoryChosen,
                selection = selection
            )
        }
    }
    CategoryRow(
        label = name,
        selected = isSelected,
        requester = rowRequester,
        onFocusChanged = onRowFocusChanged,
        onClick = onRowSelect
    )
}

/**
 * The order is selection, then navigation, then `onCategoryChosen` (CategoryColumn's `onClose`, a
 * no-op by default), so the column is closed last.
 */
private fun selectCategory(
    viewModel: MainViewModel,
    onNavigate: () -> Unit,
    onCategoryChosen: () -> Unit,
    selection: SidebarSelection,
) {
    viewModel.selection = selection
    onNavigate()
    onCategoryChosen()
}

/**
 * Renders one category line: the selected fill wins over the hover fill.
 */
@Composable
private fun CategoryRow(
    label: String,
    selected: Boolean,
    requester: FocusRequester?,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val interaction = rememberDSInteraction()
    val fill = when {
        selected -> Color.White.copy(alpha = 0.06f)
        interaction.isHovering -> Color.White.copy(alpha = 0.04f)
        else -> Color.Transparent
    }
    val catStyle = DSFont.bodyMedium.copy(fontSize = 13.5.sp)
    val catColor = if (selected) DSColor.textPrimary else DSColor.textSecondary
    val mBase = Modifier.fillMaxWidth()
    // The focus listener goes only on the row carrying the requester, so `activeRowFocused` tracks
    // the active row alone.
    val mFocus = if (requester != null) {
        Modifier.focusRequester(requester).onFocusChanged { onFocusChanged(it.isFocused) }
    } else Modifier
    DSText(
        text = label,
        modifier = mBase.then(mFocus)
            .clip(RoundedCornerShape(DSRadius.categoryRow))
            .background(fill)
            .dsClickable(interaction.source, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        style = catStyle,
        color = catColor,
        maxLines = 1,
    )
}
//endregion

//region Profile card & dropdown
@Composable
fun ProfileCard(profile: Profile, menu: AccountMenu) {
    val s = LocalStrings.current
    // Local open/closed state for the dropdown; the anchor and the menu items both change it.
    var expanded by remember { mutableStateOf(false) }
    val cardShape = RoundedCornerShape(DSRadius.card)
    DSDropdownMenu(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        alignment = DSDropdownAlignment.BottomTrailing,
        width = 300.dp,
        anchor = {
            Row(
                modifier = Modifier.widthIn(max = 260.dp)
                    .height(48.dp)
                    .clip(cardShape)
                    .background(
                        // Highlighted while the account page is open.
                        if (menu.isAccountPageActive) DSColor.navActiveBackground else DSColor.surfaceInput
                    )
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(26.dp)
                        .background(DSColor.surfaceCard, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows up to two initials from the profile name; see `initials`.
                    DSText(
                        text = initials(profile.name),
                        style = DSFont.caption2,
                        color = DSColor.textSecondary,
                    )
                }
                Column(
                    modifier = Modifier.widthIn(max = 150.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    DSText(
                        text = profile.name,
                        style = DSFont.bodyMedium,
                        maxLines = 1,
                    )
                    DSText(
                        text = menu.statusLabel,
                        style = DSFont.caption2,
                        color = DSColor.textQuaternary,
                        maxLines = 1,
                    )
                }
                // The badge appears only for pro accounts.
                if (menu.isPro) DSProBadge()
            }
        },
    ) {
        // Closes the menu before running the chosen action.
        fun run(action: () -> Unit) {
            // Closing first means every menu action runs with the menu already collapsed.
            expanded = false
            action()
        }
        TvZoom {
            // Each item action is routed through `run`, so no item needs to close the menu itself.
            AccountMenuItems(menu = menu, strings = s, onAction = ::run)
        }
    }
}

fun initials(name: String): String {
    val trimmed = name.trim()
    // E-mail-like names show only their first letter.
    if (trimmed.contains('@')) return trimmed.take(1).uppercase()
    // Splits on single spaces only; empty pieces from repeated spaces are dropped, but tabs stay
    // inside a part.
    val parts = trimmed.split(' ').filter { it.isNotEmpty() }
    // `ifEmpty` applies only when there are no parts, which after trimming means a blank name, so
    // the fallback is also "".
    return parts.take(2).joinToString("") { it.take(1) }.ifEmpty { trimmed.take(1) }.uppercase()
}

/**
 * This `when` is an expression with no else, so each ContentType needs a branch here, in
 * `allLabel` and in `sectionIcon`.
 */
fun sectionTitle(type: ContentType, s: Strings): String = when (type) {
    ContentType.Live -> s.liveTv
    ContentType.Vod -> s.movies
    ContentType.Series -> s.series
}

/**
 * Label of the "All" row at the top of the category column.
 */
private fun allLabel(type: ContentType, s: Strings): String = when (type) {
    ContentType.Live -> s.allChannels
    ContentType.Vod -> s.allMovies
    ContentType.Series -> s.allSeries
}

/**
 * Icon shown beside each family row in the rail.
 */
private fun sectionIcon(type: ContentType): ImageVector = when (type) {
    ContentType.Live -> ZoltIcons.tv
    ContentType.Vod -> ZoltIcons.film
    ContentType.Series -> ZoltIcons.playRectangleOnRectangle
}
//endregion

/** Maps a list index to the key of the category at that index. */
internal class CategoryItemKey(
    private val key: (index: Int, item: Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * Looks the category up by index and hands both to the key lambda. The list is fixed at
     * construction, so it must be the same list whose size was given to `items`.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}

/** Content type of a category row: always null. */
internal class CategoryItemType(
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * Every row gets null, so all category rows share one content type for reuse.
     */
    override fun invoke(index: Int): Any? = items[index].run { null }
}

/** Scrolls [activeIndex] into view, leaving up to three rows above it. */
suspend fun scrollToActiveItem(listState: LazyListState, activeIndex: Int) {
    // Example: activeIndex 5 scrolls to item 2, leaving rows 2–4 above it; activeIndex 1 clamps to
    // 0.
    listState.scrollToItem((activeIndex - 3).coerceAtLeast(0))
}
