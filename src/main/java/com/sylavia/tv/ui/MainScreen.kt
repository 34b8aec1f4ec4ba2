/*
 * Builds the TV main screen: a sidebar, a content column, and overlays for search, a single modal
 * and the first catalog load. MainScreen owns the view model and the navigation flags: the open
 * VOD or series group, settings, account page, search and modal. It passes them down with
 * callbacks that write back into its state. The back key and Escape close these layers one at a
 * time in a fixed order. Focus moves through four shared FocusRequesters, and a counter that, each
 * time it is bumped, retries focusing the first content. BrowseContent picks grids, hubs or
 * library sections from the sidebar selection.
 */
package com.sylavia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylavia.core.catalog.ContentGrouper
import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.Account
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.ProLimits
import com.sylavia.core.model.Profile
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSDropdownAlignment
import com.sylavia.designsystem.components.DSDropdownMenu
import com.sylavia.designsystem.components.DSDropdownMenuRow
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSModalBackdrop
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.LibraryList
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.PlayerRequest
import com.sylavia.presentation.ProfileCoordinator
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import com.sylavia.presentation.i18n.tmdbLanguage
import com.sylavia.tv.TvEnvironment
import com.sylavia.tv.TvState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable for a signed-in account and profile. It keeps every piece of navigation state
 * itself, so the sidebar, content column and modal cards change screens only through the lambdas
 * built here.
 */
@Composable
fun MainScreen(
    appState: TvState,
    account: Account,
    profileId: String,
    logo: ImageBitmap?,
) {
    // Strings are read once per composition and passed down to MainContent, so they follow the
    // current locale.
    val strings = LocalStrings.current
    val env = appState.env
    val scope = rememberCoroutineScope()
    val sync = env.sync
    // remember has no keys, so the view model is built once for this composition. A later change
    // of account or profileId does not rebuild it. Language and Pro limit are passed as lambdas,
    // so each call reads the current value.
    val viewModel = remember {
        MainViewModel(
            account = account,
            profileId = profileId,
            cacheManager = env.cacheManager,
            scope = scope,
            httpClient = env.httpClient,
            libraryHooks = sync,
            languageProvider = { appState.language.tmdbLanguage },
            libraryLimitProvider = { ProLimits.library(sync.isPro) },
        )
    }

    // Account page and settings page flags. Each opener in this function clears the other one.
    var isAccountOpen by remember { mutableStateOf(false) }
    var isSettingsOpen by remember { mutableStateOf(false) }
    // openVOD and openSeries each null the other group, so at most one detail is open at a time.
    var vodGroup by remember { mutableStateOf<VODGroup?>(null) }
    var seriesGroup by remember { mutableStateOf<SeriesGroup?>(null) }

    // Keyed on the view model, which never changes here, so the initial load runs once.
    LaunchedEffect(viewModel) { viewModel.loadInitialData() }
    // Reruns when either version counter changes. A finished playback or a completed sync both
    // rebuild the local lists.
    LaunchedEffect(appState.watchProgressVersion, sync.syncVersion) {
        viewModel.refreshLocalLists()
    }
    // Library sections show server-backed lists, so pull them fresh whenever one is selected.
    LaunchedEffect(viewModel.selection) {
        // The effect is keyed on the selection, so reselecting the same library section does not
        // sync again until another section has been picked.
        val selection = viewModel.selection
        if (
            selection == SidebarSelection.Favorites ||
            selection == SidebarSelection.ContinueWatching ||
            selection == SidebarSelection.WatchLater
        ) {
            sync.syncLibraryLists()
        }
    }

    // Clears every page and group but leaves search and the modal alone. The sidebar calls it
    // before moving focus to the new content.
    val resetNavigation = {
        isSettingsOpen = false
        isAccountOpen = false
        vodGroup = null
        seriesGroup = null
    }

    // Keyed on the view model, which never changes, so these callbacks are built once. They still
    // work later because the captured vars are delegates to remembered MutableStates, and each
    // write goes to that state.
    val actions = remember(viewModel) {
        ContentActions(
            playLive = { item, primary -> appState.openContent(profileId, item, primary) },
            play = { request -> appState.openPlayer(request) },
            openVOD = { group ->
                seriesGroup = null
                vodGroup = group
            },
            openSeries = { group ->
                vodGroup = null
                seriesGroup = group
            },
            resume = { item -> appState.resumeContent(profileId, item) },
        )
    }

    // The search text lives here, not in the overlay, so it survives closing and reopening search.
    var isSearchOpen by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // One slot for every card. Setting a new value replaces the open card, and null closes it.
    var modal by remember { mutableStateOf<MainModal?>(null) }

    val updater = env.updater
    // Offer a new release once, unless another modal is up or the user dismissed that version.
    LaunchedEffect(updater.state) {
        // No offered version means nothing to show, so the effect ends.
        val version = updater.state.offeredVersion() ?: return@LaunchedEffect
        // A version the user already dismissed is not shown again. A newer version is offered, as
        // long as no other card is open when the updater state changes.
        if (modal == null && updater.dismissedVersion != version) {
            modal = MainModal.Update
        }
    }

    // The view model reports which list hit its limit. Pro users get ListFull. Others get the Pro
    // card, with the Favorites reason for Favorites and the WatchLater reason for any other list.
    LaunchedEffect(viewModel.libraryLimitReached) {
        val list = viewModel.libraryLimitReached ?: return@LaunchedEffect
        modal = if (sync.isPro) {
            MainModal.ListFull(list)
        } else {
            MainModal.Pro(if (list == LibraryList.Favorites) ProReason.Favorites else ProReason.WatchLater)
        }
        // Resetting to null lets the same list trigger the card again. Without it, a second hit on
        // the same list would leave the key unchanged and the effect would not rerun.
        viewModel.libraryLimitReached = null
    }

    val profiles = env.profileCoordinator
    // Derived each composition from the two group states. Back handling and MainContent use it to
    // tell that a detail is open.
    val groupOpen = vodGroup != null || seriesGroup != null
    // Blurs the background by 10 dp over 200 ms while search or any modal is shown, and animates
    // back to 0 when both are gone.
    val blurRadius by animateDpAsState(
        if (!isSearchOpen && modal == null) 0.dp else 10.dp,
        tween(200),
    )

    // Arguments are positional: search, reload, mute toggle, open settings. Swapping two of them
    // would wire the wrong buttons.
    val topBarActions = TopBarActions(
        { isSearchOpen = true },
        { scope.launch { viewModel.refresh() } },
        { appState.muted = !appState.muted },
        {
            // Opening settings closes any detail and the account page, so settings wins in
            // MainContent's page choice.
            vodGroup = null
            seriesGroup = null
            isAccountOpen = false
            isSettingsOpen = true
        },
    )

    // Priority of the label: no session gives the local-profile label, an active sync shows the
    // syncing text, otherwise the session email, or a generic label when the email is null.
    val accountLabel = when {
        sync.session == null -> strings.localProfile
        sync.isSyncing -> strings.syncing
        else -> sync.session?.email ?: strings.connectedAccount
    }
    // Positional arguments: label, signed in, Pro, account page open, then callbacks for the
    // profile switcher, the account page, sign-in, sign-out and upgrade.
    val accountMenu = AccountMenu(
        accountLabel,
        sync.session != null,
        sync.isPro,
        isAccountOpen,
        { modal = MainModal.ProfileSwitcher },
        {
            // Mirrors the settings opener: closes groups and settings before showing the account
            // page.
            vodGroup = null
            seriesGroup = null
            isSettingsOpen = false
            isAccountOpen = true
        },
        { modal = MainModal.Auth },
        { scope.launch { sync.signOut() } },
        { modal = MainModal.Pro(null) },
    )

    // The sidebar, the top bar, the first content area and the account page each get a requester.
    // MainSidebar and MainContent receive these same instances, so a request made here reaches
    // their nodes.
    val sidebarFocus = remember { FocusRequester() }
    val topBarFocus = remember { FocusRequester() }
    val firstContentFocus = remember { FocusRequester() }
    val accountFocus = remember { FocusRequester() }

    // A counter rather than a flag, so every bump changes the effect key and restarts the focus
    // retry, even for a repeated request.
    var focusFirstContent by remember { mutableIntStateOf(0) }
    // The content may not be laid out yet, so retry for a few frames until the request sticks.
    LaunchedEffect(focusFirstContent) {
        // The starting value of 0 skips the effect on first composition, so focus is moved only
        // after a bump.
        if (focusFirstContent == 0) return@LaunchedEffect
        // One frame is waited before the loop, so the new content gets at least two frames to
        // attach its requester.
        withFrameNanos { }
        repeat(10) {
            withFrameNanos { }
            // A throw from requestFocus is caught and counts as a miss. The first success ends the
            // effect, and after ten missed frames it gives up without moving focus.
            if (runCatching { firstContentFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    // Fed by MainSidebar's onFocusChanged, true while any sidebar child holds focus.
    var sidebarHasFocus by remember { mutableStateOf(false) }
    // When content finishes loading, focus goes to the sidebar unless it is already there.
    LaunchedEffect(viewModel.hasLoadedContent) {
        if (viewModel.hasLoadedContent && !sidebarHasFocus) {
            runCatching { sidebarFocus.requestFocus() }
        }
    }

    // Disabled only when nothing is open and the sidebar has focus. In that state back is not
    // consumed here and passes to the next handler in the dispatcher.
    val backEnabled = isSearchOpen || modal != null || groupOpen ||
        isSettingsOpen || isAccountOpen || !sidebarHasFocus
    BackHandler(backEnabled) {
        // Closes one layer per press, topmost first. With search open over a modal over a detail,
        // three presses close search, then the modal, then the detail. A fourth press, from
        // content, returns focus to the sidebar.
        when {
            isSearchOpen -> isSearchOpen = false
            modal != null -> modal = null
            groupOpen -> {
                vodGroup = null
                seriesGroup = null
            }
            isSettingsOpen -> isSettingsOpen = false
            isAccountOpen -> isAccountOpen = false
            else -> runCatching { sidebarFocus.requestFocus() }
        }
    }

    // The root Box stacks the blurred row, the modal, search and the loading overlay, in that
    // drawing order.
    Box(
        Modifier
            .fillMaxSize()
            .background(DSColor.appBackground)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled. Ctrl+F opens search from anywhere, and Escape closes
                // search before the modal, in the same order as back. Escape does not close groups
                // or pages.
                when {
                    event.isCtrlPressed && event.key == Key.F -> {
                        isSearchOpen = true
                        true
                    }
                    event.key == Key.Escape && isSearchOpen -> {
                        isSearchOpen = false
                        true
                    }
                    event.key == Key.Escape && modal != null -> {
                        modal = null
                        true
                    }
                    else -> false
                }
            },
    ) {
        // Cells deep in the grids read this local to open the content menu. The provided lambda
        // puts the target into the single modal slot.
        CompositionLocalProvider(LocalOpenContentMenu provides { modal = MainModal.ContentMenu(it) }) {
            // Blur goes on this row only. The modal, search and loading overlays come later in the
            // Box, so they stay sharp.
            Row(Modifier.fillMaxSize().blur(blurRadius)) {
                // Picking a sidebar entry closes every page and bumps the counter, so focus lands
                // on the newly shown content.
                MainSidebar(
                    viewModel = viewModel,
                    profiles = profiles,
                    account = account,
                    menu = accountMenu,
                    focusRequester = sidebarFocus,
                    contentFocus = firstContentFocus,
                    onFocusChanged = { sidebarHasFocus = it },
                    onSelect = {
                        resetNavigation()
                        focusFirstContent++
                    },
                )
                // weight(1f) gives the content column all the width the sidebar leaves.
                MainContent(
                    appState = appState,
                    env = env,
                    scope = scope,
                    sync = sync,
                    strings = strings,
                    viewModel = viewModel,
                    actions = actions,
                    topBarActions = topBarActions,
                    menu = accountMenu,
                    groupOpen = groupOpen,
                    vodGroup = vodGroup,
                    seriesGroup = seriesGroup,
                    isSettingsOpen = isSettingsOpen,
                    isAccountOpen = isAccountOpen,
                    onOpenModal = { modal = it },
                    topBarFocus = topBarFocus,
                    accountFocus = accountFocus,
                    firstContentFocus = firstContentFocus,
                    onFocusFirstContent = { focusFirstContent++ },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Copied to a val so the when below can smart-cast it. The delegated modal property cannot
        // be smart-cast.
        val current = modal
        if (current != null) {
            val close: () -> Unit = { modal = null }
            // The backdrop gets the same close callback as each card.
            DSModalBackdrop(close)
            // Keying on the modal value throws away the card's remembered state when the modal
            // changes. Switching from ProfileSwitcher to ProfileEditor starts the form fresh.
            key(current) {
                Box(Modifier.align(Alignment.Center).modalFocusTrap()) {
                    TvZoom {
                        when (current) {
                            // The Auth card's second callback swaps itself for the QR card in the
                            // requester role.
                            MainModal.Auth -> AuthCard(
                                sync,
                                { modal = MainModal.Qr(QRLoginRole.Requester) },
                                close,
                            )
                            is MainModal.SourceEditor -> LoginScreen(
                                appState,
                                logo,
                                {
                                    // The modal closes before the active account reloads, so the
                                    // editor is gone while the new source loads.
                                    modal = null
                                    appState.reloadActiveAccount()
                                },
                                current.source,
                                close,
                            )
                            // Callbacks in order: switch to a profile, add a profile, edit a
                            // profile, close.
                            MainModal.ProfileSwitcher -> ProfileSwitcherCard(
                                profiles.profiles,
                                profiles.activeProfile?.id,
                                {
                                    modal = null
                                    // Closing comes first, then the switch to the chosen profile
                                    // id.
                                    profiles.switchTo(it.id)
                                },
                                {
                                    // Free accounts keep a single profile; adding another needs Pro.
                                    modal = if (!sync.isPro && profiles.profiles.size >= 1) {
                                        MainModal.Pro(ProReason.Profiles)
                                    } else {
                                        MainModal.ProfileEditor(null)
                                    }
                                },
                                { modal = MainModal.ProfileEditor(it) },
                                close,
                            )
                            is MainModal.Pro -> ProUpgradeCard(
                                sync,
                                appState.env.httpClient,
                                current.reason,
                                { modal = MainModal.Auth },
                                close,
                            )
                            is MainModal.Qr -> QRLoginCard(
                                sync,
                                appState.env.httpClient,
                                current.role,
                                close,
                            )
                            is MainModal.ListFull -> ListFullCard(current.list, close)
                            // The update card gets the environment's app scope, not this screen's
                            // coroutine scope.
                            MainModal.Update -> UpdateCard(updater, env.appScope, close)
                            is MainModal.ContentMenu -> ContentMenuCard(
                                current.target,
                                viewModel,
                                actions,
                                appState::openPlayer,
                                close,
                            )
                            is MainModal.ProfileEditor -> {
                                // A null profile means the form creates a new one. Otherwise it
                                // edits this one.
                                val profile = current.profile
                                ProfileFormCard(
                                    profile,
                                    { name, isKids ->
                                        if (profile != null) {
                                            // copy keeps every field of the profile except the
                                            // name and the child flag.
                                            profiles.updateProfile(profile.copy(name = name, isChild = isKids))
                                        } else {
                                            profiles.createProfile(name, isKids)
                                        }
                                        // Saving returns to the switcher instead of closing, so
                                        // the change shows in the list at once.
                                        modal = MainModal.ProfileSwitcher
                                    },
                                    close,
                                    // The last remaining profile can't be deleted.
                                    if (profile != null && profiles.profiles.size > 1) {
                                        {
                                            // After the delete the switcher reopens. The delete
                                            // callback exists only when more than one profile
                                            // remains.
                                            profiles.deleteProfile(profile.id)
                                            modal = MainModal.ProfileSwitcher
                                        }
                                    } else {
                                        null
                                    },
                                    { modal = MainModal.ProfileSwitcher },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Drawn after the modal, so search covers any open card. Closing only clears the flag. The
        // query stays in searchQuery.
        if (isSearchOpen) {
            TvZoom {
                SearchOverlay(
                    viewModel,
                    searchQuery,
                    { searchQuery = it },
                    actions,
                    { isSearchOpen = false },
                )
            }
        }

        // Shown only for the first load. Once hasLoadedContent is true, reloads show the refresh
        // pill in MainContent instead. It fades out over 200 ms and is drawn last, so it covers
        // everything.
        AnimatedVisibility(
            visible = viewModel.isLoadingCatalog && !viewModel.hasLoadedContent,
            exit = fadeOut(tween(200)),
        ) {
            InitialLoadingOverlay(viewModel, logo)
        }
    }
}

// Shows the catalog error, if any, above the content picked by the sidebar selection.
@Composable
internal fun BrowseContent(viewModel: MainViewModel, actions: ContentActions) {
    // The error line takes its own space at the top of the column and pushes the content down,
    // rather than overlaying it.
    val strings = LocalStrings.current
    Column(modifier = Modifier.fillMaxSize()) {
        // Error
        viewModel.error?.let {
            DSText(
                text = strings.message(it),
                modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp),
                color = DSColor.errorText,
            )
        }

        // The three selection kinds that carry a content type pick a grid. CategorySelection
        // passes its category id to the filter and, for live channels, on to each cell.
        when (val selection = viewModel.selection) {
            is SidebarSelection.CategorySelection -> {
                when (selection.type) {
                    ContentType.Live -> {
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
                // A live hub shows the same full channel grid as AllOfType Live. VOD and series
                // hubs use ContentHub instead.
                when (selection.type) {
                    ContentType.Live -> {
                        ChannelGrid(viewModel.filteredLiveGroups, viewModel, actions)
                    }
                    else -> {
                        ContentHub(selection.type, viewModel, actions)
                    }
                }
            }
            // Library sections build their own lists from the view model.
            SidebarSelection.Favorites -> FavoritesContent(viewModel, actions)
            SidebarSelection.ContinueWatching -> ContinueWatchingContent(viewModel, actions)
            SidebarSelection.WatchLater -> WatchLaterContent(viewModel, actions)
        }
    }
}

// Closes the top-bar menu, then opens search.
private fun onTopBarSearchClick(actions: TopBarActions, menuOpen: MutableState<Boolean>) {
    // The open language menu is closed before search opens, so it is not left open behind the
    // overlay.
    menuOpen.value = false
    actions.onSearch()
}

/**
 * Live channels in an adaptive grid with cells at least 240 dp wide, keyed by group id.
 */
@Composable fun ChannelGrid(
  groups: List<LiveChannelGroup>, viewModel: MainViewModel, actions: ContentActions,
  /**
   * When set, passed to each cell so the variant shown is resolved for that category.
   * Null keeps the default variant.
   */
  categoryId: String? = null,
) {
  // Category id -> category name, rebuilt when the category list changes.
  val names = remember(viewModel.categories) { viewModel.categories.associate { it.id to it.name } }
  // Group ids are the grid keys, so each cell keeps its state when the list is filtered or
  // reordered.
  AdaptiveGrid(groups, minCellWidth = 240.dp, key = { it.id }, 4) { group ->
    ChannelCellFor(group, names, viewModel, actions, categoryId = categoryId)
  }
}

/** Builds a channel cell for [group], resolving the variant to show, its category label and
 * quality suffix. [categoryId] and [favoritesOnly] are passed to the variant lookup. */
@Composable private fun ChannelCellFor(
  group: LiveChannelGroup,
  names: Map<String, String>,
  viewModel: MainViewModel,
  actions: ContentActions,
  categoryId: String? = null,
  favoritesOnly: Boolean = false,
) {
  // Resolves one displayed variant per group and builds every callback around that variant, so the
  // cell plays, favourites and loads EPG for the same one.
  val s = LocalStrings.current
  // Variant the cell shows and plays.
  val preferred = viewModel.liveVariantToShow(group, categoryId, favoritesOnly)
  // The preferred variant supplies the channel shown in the cell. The title and badge come from
  // the group.
  val item = preferred.channel
  // A category id missing from the names map gives an empty label, not null.
  val category = names[item.categoryId].orEmpty()
  // Appends the variant count when the group has more than one quality.
  val subtitle = if (group.variants.size > 1) "$category · ${s.qualityCount(group.variants.size)}" else category
  // Favourite state is read for the whole group, while the toggle below acts on the preferred
  // variant.
  val isFav = viewModel.isFavorite(group)
  val epg = viewModel.liveGroupEPG(group, preferred)
  // Opens the content menu for this channel and variant.
  val openMenu = LocalOpenContentMenu.current
  // Each callback is remembered on its inputs, so the same lambda instance is passed while group
  // and variant stay the same.
  val onContextMenu = remember(openMenu, group, preferred) { { openMenu(ContentMenuTarget.Live(group, preferred)) } }
  // Loads the short EPG for this variant.
  val onFocus = remember(viewModel, group, preferred) { { viewModel.loadShortEPG(group, preferred) } }
  // Toggles the favourite for this variant.
  val onToggleFav = remember(viewModel, group, preferred) { { viewModel.toggleFavorite(group, preferred) } }
  // The EPG loader is handed over as onAppear, so ChannelCell decides when the short EPG is
  // fetched.
  ChannelCell(
    channel = item, categoryName = subtitle, isFavorite = isFav, info = epg, onAppear = onFocus,
    onToggleFavorite = onToggleFav,
    onClick = remember(actions, group, preferred) { { actions.playLive(group, preferred) } },
    onLongPress = onContextMenu, title = group.title, badge = group.version,
  )
}

/**
 * Movie posters in cells at least 140 dp wide, keyed by group id.
 */
@Composable fun VODGrid(groups: List<VODGroup>, viewModel: MainViewModel, actions: ContentActions) {
  AdaptiveGrid(groups, minCellWidth = 140.dp, key = { it.id }) { group -> VODPoster(group, viewModel, actions) }
}

@Composable
fun SeriesGrid(
    groups: List<SeriesGroup>,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // Same layout as VODGrid, for series groups.
    AdaptiveGrid(
        items = groups,
        minCellWidth = 140.dp,
        key = { it.id },
    ) { group ->
        SeriesPoster(group, viewModel, actions)
    }
}

@Composable
fun VODPoster(
    group: VODGroup,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // The poster and the favourite toggle use the primary variant. Favourite state spans the ids
    // of all variants.
    val ch = group.primary.channel
    // Rebuilt each composition, but List equality is structural, so the remember below keeps its
    // lambda while the ids stay the same.
    val ids = group.variants.map { it.channel.id }
    // Only movie posters get a progress fraction. SeriesPoster passes none.
    PosterCell(
        title = group.title,
        posterUrl = ch.logoURL,
        isFavorite = viewModel.isFavorite(ids),
        onClick = remember(actions, group) { { actions.openVOD(group) } },
        onToggleFavorite = remember(viewModel, ids, ch) {
            { viewModel.toggleFavorite(ids, ch.id) }
        },
        languageCount = group.languages.size,
        progressFraction = viewModel.watchProgressFraction(group),
        onLongClickAction = LocalOpenContentMenu.current
            .let { open -> remember(open, group) { { open(ContentMenuTarget.Vod(group)) } } },
    )
}

@Composable
fun SeriesPoster(
    group: SeriesGroup,
    viewModel: MainViewModel,
    actions: ContentActions,
) {
    // Built like VODPoster, with the series cover as poster and ids from every series variant.
    val series = group.primary.series
    val ids = group.variants.map { it.series.id }
    PosterCell(
        title = group.title,
        posterUrl = series.coverURL,
        isFavorite = viewModel.isFavorite(ids),
        onClick = remember(actions, group) { { actions.openSeries(group) } },
        onToggleFavorite = remember(viewModel, ids, series) {
            { viewModel.toggleFavorite(ids, series.id) }
        },
        languageCount = group.languages.size,
        onLongClickAction = LocalOpenContentMenu.current
            .let { open -> remember(open, group) { { open(ContentMenuTarget.Series(group)) } } },
    )
}

// ============================================================ Small composables

@Composable
private fun SectionHeader(title: String) {
    // Header text with the 24 dp side padding used by the grids under it.
    DSText(
        text = title,
        style = DSFont.bodySemibold,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}

// Lists the favourite live channels, movies and series under section headers,
// or an empty state when there are no favourites.
@Composable
private fun FavoritesContent(viewModel: MainViewModel, actions: ContentActions) {
    // The list filters call isFavorite inside remember, and remember would not notice those reads.
    // The favourite ids are therefore part of each key.
    val strings = LocalStrings.current
    // Keyed on `favoriteIds` so each list is recomputed when favourites change.
    val fav = viewModel.favoriteIds
    // Live groups are kept whole when isFavorite holds for the group.
    val favLive = remember(fav, viewModel.liveGroups) {
        viewModel.liveGroups.filter { viewModel.isFavorite(it) }
    }
    // Movies and series are filtered by single id and then regrouped. Each group is built only
    // from favourited entries, so variants that are not favourites are left out.
    val favVod = remember(fav, viewModel.vodChannels) {
        ContentGrouper.groupVOD(viewModel.vodChannels.filter { viewModel.isFavorite(it.id) })
    }
    val favSeries = remember(fav, viewModel.series) {
        ContentGrouper.groupSeries(viewModel.series.filter { viewModel.isFavorite(it.id) })
    }
    // Only when all three lists are empty does the empty state show, and the function returns
    // before building the column.
    if (favLive.isEmpty() && favVod.isEmpty() && favSeries.isEmpty()) {
        EmptyState(strings.emptyFavoritesTitle, ZoltIcons.star, strings.emptyFavoritesText)
        return
    }
    // Rebuilt on every composition here, unlike the remembered map in ChannelGrid.
    val categoryNames = viewModel.categories.associate { it.id to it.name }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)) {
        if (favLive.isNotEmpty()) {
            SectionHeader(strings.channels)
            StaticAdaptiveGrid(favLive, minCellWidth = 240.dp) {
                // favoritesOnly makes the variant lookup favour the favourite variant of each
                // group.
                ChannelCellFor(it, categoryNames, viewModel, actions, favoritesOnly = true)
            }
        }
        if (favVod.isNotEmpty()) {
            SectionHeader(strings.movies)
            PosterWrapGrid(favVod) { VODPoster(it, viewModel, actions) }
        }
        if (favSeries.isNotEmpty()) {
            SectionHeader(strings.series)
            PosterWrapGrid(favSeries) { SeriesPoster(it, viewModel, actions) }
        }
    }
}

// Watch-later screen content: groups the saved movies and series into
// poster grids, or shows an empty state when nothing is saved.
@Composable
private fun WatchLaterContent(viewModel: MainViewModel, actions: ContentActions) {
    // Keyed on the watch-later ids for the same reason as in FavoritesContent: isWatchLater is
    // read inside remember.
    val s = LocalStrings.current
    val groupedMovies = remember(viewModel.watchLaterIds, viewModel.vodChannels) {
        ContentGrouper.groupVOD(viewModel.vodChannels.filter { viewModel.isWatchLater(it.id) })
    }
    val groupedSeries = remember(viewModel.watchLaterIds, viewModel.series) {
        ContentGrouper.groupSeries(viewModel.series.filter { viewModel.isWatchLater(it.id) })
    }
    // An empty state shows when neither movies nor series are saved.
    if (groupedMovies.isEmpty() && groupedSeries.isEmpty()) {
        EmptyState(s.emptyWatchLaterTitle, ZoltIcons.clock, s.emptyWatchLaterText)
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        if (groupedMovies.isNotEmpty()) {
            SectionHeader(s.movies)
            PosterWrapGrid(groupedMovies) { group -> VODPoster(group, viewModel, actions) }
        }
        if (groupedSeries.isNotEmpty()) {
            SectionHeader(s.series)
            PosterWrapGrid(groupedSeries) { group -> SeriesPoster(group, viewModel, actions) }
        }
    }
}

@Composable
private fun ContinueWatchingContent(viewModel: MainViewModel, actions: ContentActions) {
    // The effect below is keyed on Unit, so it reruns each time this section enters composition
    // again, for example after picking another section and coming back.
    val s = LocalStrings.current
    // Ergänzt fehlende Episodennummern, einmal beim ersten Aufbau.
    LaunchedEffect(Unit) { viewModel.fillMissingEpisodeNumbers() }

    // Entries come straight from the view model. Nothing is grouped here, unlike the other library
    // sections.
    val entries = viewModel.continueWatchingEntries
    if (entries.isEmpty()) {
        EmptyState(
            title = s.emptyContinueTitle,
            icon = ZoltIcons.playCircle,
            message = s.emptyContinueText
        )
        return
    }
    // Read here because composition locals cannot be read inside the click lambdas of the cells.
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
        ContinueWatchingCell(item = entry, onClick = onResume, onLongPress = onMenu)
    }
    // partition keeps the original order of entries within each list. Both sections share
    // progressCell, so movies and series open the menu the same way.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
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
    return when (sel) {
        // Library sections count their stored ids or entries directly, not the grouped cells
        // shown.
        SidebarSelection.Favorites -> viewModel.favoriteIds.size
        SidebarSelection.ContinueWatching -> viewModel.continueWatchingEntries.size
        SidebarSelection.WatchLater -> viewModel.watchLaterIds.size
        is SidebarSelection.Hub, is SidebarSelection.AllOfType -> {
            // For an AllOfType selection the first cast gives null, so the second cast runs only
            // for AllOfType.
            val type = (sel as? SidebarSelection.Hub)?.type ?: (sel as SidebarSelection.AllOfType).type
            when (type) {
                ContentType.Live -> viewModel.filteredLiveGroups.size
                ContentType.Vod -> viewModel.filteredVODGroups.size
                ContentType.Series -> viewModel.filteredSeriesGroups.size
            }
        }
        is SidebarSelection.CategorySelection -> when (sel.type) {
            // Category counts use the same filtered queries as BrowseContent, so the count matches
            // the grid.
            ContentType.Live -> viewModel.filteredLiveGroups(sel.categoryId).size
            ContentType.Vod -> viewModel.filteredVODGroups(sel.categoryId).size
            ContentType.Series -> viewModel.filteredSeriesGroups(sel.categoryId).size
        }
    }
}

// Title for the content area; a category that is no longer listed falls back to the generic label.
private fun MainViewModel.contentTitle(strings: Strings): String = when (val selection = selection) {
    // Library sections use fixed labels. Hub and AllOfType share the section title of their type.
    SidebarSelection.Favorites -> strings.favorites
    SidebarSelection.ContinueWatching -> strings.continueWatching
    SidebarSelection.WatchLater -> strings.watchLater
    is SidebarSelection.Hub -> sectionTitle(selection.type, strings)
    is SidebarSelection.AllOfType -> sectionTitle(selection.type, strings)
    is SidebarSelection.CategorySelection -> categories
        .firstOrNull { it.id == selection.categoryId }?.name ?: strings.category
}

/**
 * A small round badge with a spinning arc, shown while the catalog reloads behind content that is
 * already shown.
 */
@Composable
private fun SilentRefreshPill(modifier: Modifier) {
    val strings = LocalStrings.current
    // One full turn every 800 ms at linear speed, starting again at 0, so the spin is smooth and
    // unbroken.
    val transition = rememberInfiniteTransition()
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 800, easing = LinearEasing), RepeatMode.Restart),
    )

    Row(
        modifier = modifier
            .background(DSColor.surfaceSidebar, CircleShape)
            .border(1.dp, DSColor.borderMedium, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(modifier = Modifier.size(12.dp)) {
            // The stroke width is converted to pixels inside the draw scope, where the density is
            // known.
            val stroke = 2.dp.toPx()
            rotate(angle) {
                // A 252 degree arc leaves a 108 degree gap, so the rotation is visible.
                drawArc(
                    color = DSColor.accentEnd,
                    startAngle = 0f,
                    sweepAngle = 252f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        DSText(
            text = strings.refreshingCatalog,
            font = DSFont.footnote,
            color = DSColor.textSecondary,
        )
    }
}

/**
 * Full-screen first-load view with the logo frame, stage text, progress bar and a hint that
 * appears after a while.
 */
@Composable
private fun InitialLoadingOverlay(model: MainViewModel, zoltSpinnerFrame: ImageBitmap?) {
    val s = LocalStrings.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColor.appBackground)
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The frame is optional and drawn still at 34 dp. Without it, only the texts and the bar
        // show.
        zoltSpinnerFrame?.let { frame ->
            Image(
                frame,
                contentDescription = null,
                modifier = Modifier
                    .size(34.dp),
            )
        }
        DSText(s.loadingCatalog, style = DSFont.bodyMedium)
        DSText(
            model.loadingStage?.let { s.loadingStage(it) } ?: s.loadingCatalogDefault,
            style = DSFont.footnote,
            color = DSColor.textTertiary,
        )
        // Progress goes to the bar as a Float. The percentage below truncates, so 0.437 shows "43
        // %".
        DSGradientProgressBar(model.loadingProgress.toFloat(), Modifier.width(280.dp), 5.dp)
        // Procenta loadingu (shrnuje progress bar).
        DSText("${(model.loadingProgress * 100).toInt()} %", style = DSFont.mono, color = DSColor.textQuaternary)
        // Pojistka: po 5 s loadingu signalizuj, že načítání může trvat déle.
        var showSlowHint by remember { mutableStateOf(false) }
        // The 5 s timer starts when the overlay enters composition and is cancelled when the
        // overlay leaves, so a quick load never shows the hint.
        LaunchedEffect(Unit) { delay(5_000); showSlowHint = true }
        if (showSlowHint) {
            DSText(
                s.loadingMayTakeMinutes,
                style = DSFont.footnote,
                color = DSColor.textTertiary,
            )
        }
    }
}

// Top bar: title and item count, language menu, action buttons and profile card.
@Composable
private fun TopBar(
    viewModel: MainViewModel,
    title: String?,
    showItemCount: Boolean,
    isSettingsActive: Boolean,
    actions: TopBarActions,
    profile: Profile?,
    menu: AccountMenu,
) {
    // The top bar owns only the language menu's open state. Every other action goes through
    // TopBarActions.
    val strings = LocalStrings.current
    // Kept as a MutableState object, not a delegate, so onTopBarSearchClick can close the menu
    // through it.
    val langMenuOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().height(84.dp).padding(start = 24.dp, top = 8.dp, end = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left block — title + count grouped so a single weight(1f) eats
        // the remaining space and pushes the icons cluster to the right.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // MainContent passes a null title while a page is open, which hides the title and the
            // count.
            if (title != null) {
                DSText(
                    title,
                    style =
                        DSFont.sectionTitle.copy(fontSize = 26.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
            // The count needs both a title and the showItemCount flag.
            if (title != null && showItemCount) {
                DSText(
                    strings.itemCount(itemCount(viewModel)),
                    style =
                        DSFont.body
                            .copy(fontSize = 15.sp),
                    color = DSColor.textQuaternary,
                    maxLines = 1,
                )
            }
        }

        // Goes through onTopBarSearchClick, so the language menu closes before search opens.
        DSIconButton(
            onClick = { onTopBarSearchClick(actions, langMenuOpen) },
            size = 44.dp,
            square = false,
            glyph = { TopBarWord(strings.search) { DSIcon(ZoltIcons.circle, size = 18f, tint = DSColor.textPrimary) } },
        )
        // Language-filter dropdown; the BottomTrailing anchor keeps the menu's
        // right edge aligned with the globe button while expanding left + below.
        DSDropdownMenu(
            expanded = langMenuOpen.value,
            onExpandedChange = { langMenuOpen.value = it },
            alignment = DSDropdownAlignment.BottomTrailing,
            width = 190.dp,
            anchor = {
                DSIconButton(
                    onClick = { langMenuOpen.value = !langMenuOpen.value },
                    size = 44.dp,
                    square = false,
                    glyph = { TopBarWord(viewModel.preferredLanguage?.let { strings.contentLanguage(it) } ?: strings.allLanguages) { TopBarLanguageIcon(viewModel, strings) } },
                )
            },
        ) {
            // Inner scroll container so the list stays usable once it grows
            // past the 170 dp height cap.
            Column(
                modifier =
                    Modifier
                        .heightIn(max = 170.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The "all languages" row stands for a null preference, which clears the filter.
                DSDropdownMenuRow(
                    text = strings.allLanguages,
                    selected = viewModel.preferredLanguage == null,
                    onClick = {
                        viewModel.setPreferredLanguage(null)
                        langMenuOpen.value = false
                    },
                )
                // A language with no localized name shows its raw code.
                viewModel.availableLanguages.forEach { lang ->
                    DSDropdownMenuRow(
                        text = strings.contentLanguage(lang) ?: lang,
                        selected = viewModel.preferredLanguage == lang,
                        onClick = {
                            viewModel.setPreferredLanguage(lang)
                            langMenuOpen.value = false
                        },
                    )
                }
            }
        }
        // Mute closes the language menu first. Reload and settings leave it as it is.
        DSIconButton(
            onClick = {
                langMenuOpen.value = false
                actions.onToggleMute()
            },
            size = 44.dp,
            square = false,
            glyph = { TopBarWord(strings.mute) { TopBarMuteIcon() } },
        )
        // Reload passes the action straight through, without closing the language menu.
        DSIconButton(
            onClick = actions.onReload,
            size = 44.dp,
            square = false,
            glyph = { TopBarWord(strings.refresh) { TopBarRefreshIcon() } },
        )
        // While settings is open the gear gets the accent gradient and an
        // accent-tinted backplate so the topbar signals the current screen.
        DSIconButton(
            onClick = actions.onOpenSettings,
            size = 44.dp,
            backgroundColor =
                if (isSettingsActive) DSColor.navActiveBackground else DSColor.surfaceInput,
            square = false,
            glyph = { TopBarWord(strings.settings) {
                // Only the tint changes between the two states. The icon stays the same.
                if (isSettingsActive) {
                    DSIcon(
                        ZoltIcons.gearshapeFill,
                        size = 18f,
                        tint = DSGradient.accent,
                    )
                } else {
                    DSIcon(ZoltIcons.gearshapeFill, size = 18f, tint = DSColor.textPrimary)
                }
            } },
        )
        // No profile yet → no card.
        profile?.let { ProfileCard(profile = it, menu = menu) }
    }
}

/** A top-bar button's icon followed by its word. */
@Composable
private fun TopBarWord(word: String, icon: @Composable () -> Unit) {
    // Horizontal padding inside the button keeps the icon and word away from its round edge.
    Row(
        Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        DSText(word, style = DSFont.footnote, color = DSColor.textSecondary, maxLines = 1)
    }
}

/**
 * Same size and tint as the other top-bar icons.
 */
@Composable
private fun TopBarMuteIcon() {
    DSIcon(ZoltIcons.speakerSlash, size = 18f, tint = DSColor.textPrimary)
}

@Composable
private fun TopBarRefreshIcon() {
    DSIcon(ZoltIcons.refresh, size = 18f, tint = DSColor.textPrimary)
}

// Accent tint while a language filter is selected, quaternary otherwise.
@Composable
private fun TopBarLanguageIcon(
    viewModel: MainViewModel,
    strings: Strings,
) {
    // The accessibility description is always the all-languages string, whatever language is
    // selected.
    DSIcon(
        ZoltIcons.globe,
        size = 18f,
        tint = if (viewModel.preferredLanguage != null) DSColor.accentAlt else DSColor.textQuaternary,
        modifier = Modifier.semantics { contentDescription = strings.allLanguages },
    )
}

/**
 * Wraps BrowseContent so MainContent can show it through the same Content() call it uses for the
 * settings and account slots.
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

/**
 * run is a suspend function, so it must be called from a coroutine, and it returns when the full
 * catalog reload returns.
 */
class ReloadCatalogAction(private val viewModel: MainViewModel) {
    suspend fun run() {
        viewModel.reloadCatalogFromScratch()
    }
}

/**
 * Implements the function type, so an instance can be passed wherever a (PlayerRequest) -> Unit is
 * expected.
 */
class OpenPlayerFunction(private val receiver: TvState) : (PlayerRequest) -> Unit {
    override fun invoke(request: PlayerRequest) {
        receiver.openPlayer(request)
    }
}

/**
 * Remote right moves focus to the page content; the event counts as handled only if the focus request succeeds.
 */
class RightKeyFocusHandler(
    private val rowScope: RowScope,
    private val contentFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Any event other than a Right KeyDown returns false, so it passes on to other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionRight) {
            return false
        }
        // A failed focus request leaves the event unhandled, so the key can still act elsewhere.
        return runCatching {
            contentFocus.requestFocus()
        }.isSuccess
    }
}

/**
 * Remote down moves focus to the detail play button; the event counts as handled only if the focus request succeeds.
 */
class DownKeyFocusHandler(
    private val boxScope: BoxScope,
    private val detailPlayFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Same rules as RightKeyFocusHandler, for Down and the detail's play button.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
            return false
        }
        // A throw from requestFocus counts as not handled.
        return runCatching { detailPlayFocus.requestFocus() }.isSuccess
    }
}

/**
 * The navigation rail and, while a content family is selected, its category column. Right from the
 * category column moves focus to the page content; the rail's Pro card follows the account menu.
 */
@Composable
private fun MainSidebar(
    viewModel: MainViewModel,
    profiles: ProfileCoordinator,
    account: Account,
    menu: AccountMenu,
    focusRequester: FocusRequester,
    contentFocus: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onSelect: () -> Unit,
) {
    // Because of focusGroup, hasFocus reports whether any element inside the sidebar holds focus.
    // MainScreen uses this to decide whether back is consumed.
    Row(
        Modifier
            .fillMaxHeight()
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChanged(it.hasFocus) }
            .focusGroup(),
    ) {
        // Non-Pro accounts get a locked sidebar, and its upgrade callback is the account menu's.
        Sidebar(viewModel, hidden = false, onNavigate = onSelect, locked = !menu.isPro, onUpgrade = menu.onUpgrade)
        // No section type means no category column. The library sections show the rail alone.
        sectionOf(viewModel.selection)?.let { type ->
            val toContent = remember(contentFocus) { RightKeyFocusHandler(this, contentFocus) }
            // onKeyEvent runs after the column's children, so Right reaches the page only when
            // nothing inside the column consumed it.
            Box(Modifier.onKeyEvent(toContent)) { CategoryColumn(type, viewModel, onSelect) }
        }
    }
}

/**
 * The content column: the top bar over the page that is open, in the order the back key closes
 * them: a drilled title's detail, settings, the account page, else the browse content of the
 * sidebar selection. The detail's back button goes through the back key.
 */
@Composable
private fun MainContent(
    appState: TvState,
    env: TvEnvironment,
    scope: CoroutineScope,
    sync: SyncCoordinator,
    strings: Strings,
    viewModel: MainViewModel,
    actions: ContentActions,
    topBarActions: TopBarActions,
    menu: AccountMenu,
    groupOpen: Boolean,
    vodGroup: VODGroup?,
    seriesGroup: SeriesGroup?,
    isSettingsOpen: Boolean,
    isAccountOpen: Boolean,
    onOpenModal: (MainModal) -> Unit,
    topBarFocus: FocusRequester,
    accountFocus: FocusRequester,
    firstContentFocus: FocusRequester,
    onFocusFirstContent: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // May be null. Then the detail's back button does nothing.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val detailPlayFocus = remember { FocusRequester() }
    // The lambda given to StateSlot forwards only non-null values to onOpenModal, so a null passed
    // there never closes the screen's modal.
    val modal = remember(onOpenModal) { StateSlot<MainModal?>(null) { it?.let(onOpenModal) } }
    val account = appState.activeAccount
    // Any open page hides the title and the item count in the top bar.
    val pageOpen = groupOpen || isSettingsOpen || isAccountOpen
    // Focus follows the account page when the account menu opens it.
    LaunchedEffect(isAccountOpen) {
        // Waits one frame for the account page to attach, then tries focus once. Unlike
        // first-content focus, a miss is not retried.
        if (isAccountOpen) {
            withFrameNanos { }
            runCatching { accountFocus.requestFocus() }
        }
    }
    Column(modifier.fillMaxHeight()) {
        Box {
            // Down from the top bar lands on the detail's play button while a title is open.
            val toPlay = remember(detailPlayFocus) { DownKeyFocusHandler(this, detailPlayFocus) }
            // The && skips the handler unless a detail is open, so otherwise the key returns false
            // and moves focus as usual.
            Box(Modifier.focusRequester(topBarFocus).onKeyEvent { groupOpen && toPlay(it) }.focusGroup()) {
                TopBar(
                    viewModel,
                    title = if (pageOpen) null else viewModel.contentTitle(strings),
                    showItemCount = !pageOpen,
                    isSettingsActive = isSettingsOpen,
                    actions = topBarActions,
                    profile = env.profileCoordinator.activeProfile,
                    menu = menu,
                )
            }
        }
        // firstContentFocus is attached to this group, which holds whichever page is shown, so the
        // same requester works for every page.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .focusRequester(firstContentFocus)
                .focusGroup(),
        ) {
            // Descendant pages get the requester and the lambda that bumps MainScreen's counter,
            // so they can ask for a focus retry.
            CompositionLocalProvider(
                LocalFirstContentFocus provides firstContentFocus,
                LocalFocusFirstContent provides onFocusFirstContent,
            ) {
                when {
                    // A detail shows only while an active account exists. With a group open and no
                    // account, the checks fall through to settings, account or browse. Its back
                    // callback goes through the dispatcher, so MainScreen's BackHandler closes the
                    // group.
                    groupOpen && account != null -> DetailHost(
                        vodGroup, seriesGroup, account, viewModel, appState, actions, detailPlayFocus,
                    ) { back?.onBackPressed() }
                    // Settings wins over the account page, matching the order back closes them.
                    isSettingsOpen -> SettingsPageSlot(appState, viewModel, scope, sync, env, modal).Content()
                    isAccountOpen -> Box(Modifier.focusRequester(accountFocus).focusGroup()) {
                        AccountPageSlot(sync, appState, modal).Content()
                    }
                    else -> BrowseContentSlot(viewModel, actions).Content()
                }
            }
            // A reload of content already shown runs behind a small pill instead of the overlay.
            if (viewModel.isLoadingCatalog && viewModel.hasLoadedContent) {
                // The pill sits over the bottom-right corner of the content with 24 dp inset, and
                // the content stays usable behind it.
                SilentRefreshPill(Modifier.align(Alignment.BottomEnd).padding(24.dp))
            }
        }
    }
}
