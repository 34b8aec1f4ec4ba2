package com.sylavia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.Account
import com.sylavia.core.model.ProLimits
import com.sylavia.core.model.VODGroup
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.components.DSModalBackdrop
import com.sylavia.presentation.LibraryList
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.tmdbLanguage
import com.sylavia.tv.TvState
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    appState: TvState,
    account: Account,
    profileId: String,
    logo: ImageBitmap?,
) {
    val strings = LocalStrings.current
    val env = appState.env
    val scope = rememberCoroutineScope()
    val sync = env.sync
    // Created once per MainScreen composition with no keys, so a later account or profileId value
    // does not rebuild it. Language and Pro status are passed as lambdas so they are read fresh on
    // each call.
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

    var isAccountOpen by remember { mutableStateOf(false) }
    var isSettingsOpen by remember { mutableStateOf(false) }
    var vodGroup by remember { mutableStateOf<VODGroup?>(null) }
    var seriesGroup by remember { mutableStateOf<VODGroup?>(null) }

    LaunchedEffect(viewModel) { viewModel.loadInitialData() }
    // Local lists are refreshed whenever watch progress or sync state bumps its version.
    LaunchedEffect(appState.watchProgressVersion, sync.syncVersion) {
        viewModel.refreshLocalLists()
    }
    // Library sections show server-backed lists, so pull them fresh whenever one is selected.
    LaunchedEffect(viewModel.selection) {
        val selection = viewModel.selection
        if (
            selection == SidebarSelection.Favorites ||
            selection == SidebarSelection.ContinueWatching ||
            selection == SidebarSelection.WatchLater
        ) {
            sync.syncLibraryLists()
        }
    }

    // Used on sidebar selection so a new section never opens with settings, account or a group
    // still showing.
    val resetNavigation = {
        isSettingsOpen = false
        isAccountOpen = false
        vodGroup = null
        seriesGroup = null
    }

    // Drilling into one kind of group clears the other, so at most one of vodGroup and seriesGroup
    // is set.
    val actions = remember(viewModel) {
        ContentActions(
            onOpenDetails = { item, primary -> appState.openContent(profileId, item, primary) },
            onPlay = { request -> appState.openPlayer(request) },
            onDrillCategory = { group ->
                seriesGroup = null
                vodGroup = group
            },
            onDrillSeries = { group ->
                vodGroup = null
                seriesGroup = group
            },
            onSecondary = { item -> appState.openContentSecondary(profileId, item) },
        )
    }

    var isSearchOpen by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var modal by remember { mutableStateOf<MainModal?>(null) }

    val updater = env.updater
    // Offer a new release once, unless another modal is up or the user dismissed that version.
    LaunchedEffect(updater.state) {
        val version = offeredVersion(updater.state) ?: return@LaunchedEffect
        // Never replaces a modal that is already showing. A version the user dismissed stays
        // silent until the state offers a different one.
        if (modal == null && updater.dismissedVersion != version) {
            modal = MainModal.Update
        }
    }

    LaunchedEffect(viewModel.libraryLimitReached) {
        val list = viewModel.libraryLimitReached ?: return@LaunchedEffect
        // Pro users only get the list-full notice. Free users get the upgrade card with a reason
        // matching the list.
        modal = if (sync.isPro) {
            MainModal.ListFull(list)
        } else {
            MainModal.Pro(if (list == LibraryList.Favorites) ProReason.Favorites else ProReason.WatchLater)
        }
        // Cleared after use so that hitting the same list's limit again changes the key and fires
        // this effect again.
        viewModel.libraryLimitReached = null
    }

    val profiles = env.profileCoordinator
    // Either drilled group counts as open for back handling and content layout.
    val groupOpen = vodGroup != null || seriesGroup != null
    // Content behind search or a modal blurs to 10.dp over 200 ms and clears again when both are
    // gone.
    val blurRadius by animateDpAsState(
        if (!isSearchOpen && modal == null) 0.dp else 10.dp,
        tween(200),
    )

    val topBarActions = TopBarActions(
        { isSearchOpen = true },
        { scope.launch { viewModel.refresh() } },
        {
            // Settings and account pages exclude each other, and opening either leaves any drilled
            // group.
            vodGroup = null
            seriesGroup = null
            isAccountOpen = false
            isSettingsOpen = true
        },
    )

    // No session shows the local label even while syncing. The email falls back to a generic label
    // when it is null.
    val accountLabel = when {
        sync.session == null -> strings.localProfile
        sync.isSyncing -> strings.syncing
        else -> sync.session?.email ?: strings.connectedAccount
    }
    val accountMenu = AccountMenu(
        accountLabel,
        sync.session != null,
        sync.isPro,
        isAccountOpen,
        { modal = MainModal.ProfileSwitcher },
        {
            // Mirror of the settings action: account opens, settings and groups close.
            vodGroup = null
            seriesGroup = null
            isSettingsOpen = false
            isAccountOpen = true
        },
        { modal = MainModal.Auth },
        { scope.launch { sync.signOut() } },
        { modal = MainModal.Pro(null) },
    )

    val sidebarFocus = remember { FocusRequester() }
    val topBarFocus = remember { FocusRequester() }
    val firstContentFocus = remember { FocusRequester() }
    val accountFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }

    // A counter rather than a flag, so picking the same sidebar entry twice still restarts the
    // effect below.
    var focusFirstContent by remember { mutableIntStateOf(0) }
    // The content may not be laid out yet, so retry for a few frames until the request sticks.
    LaunchedEffect(focusFirstContent) {
        if (focusFirstContent == 0) return@LaunchedEffect
        // Waits one frame before the first attempt, so there are at most 11 frames in all. If
        // every request fails, focus is left where it was.
        withFrameNanos { }
        repeat(10) {
            withFrameNanos { }
            // requestFocus can throw while the target is not attached yet. runCatching turns that
            // into another retry instead of a crash.
            if (runCatching { firstContentFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    var sidebarHasFocus by remember { mutableStateOf(false) }
    LaunchedEffect(viewModel.hasLoadedContent) {
        if (viewModel.hasLoadedContent && !sidebarHasFocus) {
            runCatching { sidebarFocus.requestFocus() }
        }
    }

    // When nothing is open and the sidebar already has focus, the handler is off and system back
    // goes to the next handler.
    val backEnabled = isSearchOpen || modal != null || groupOpen ||
        isSettingsOpen || isAccountOpen || !sidebarHasFocus
    BackHandler(backEnabled) {
        // Order matters: search closes first, then the modal, then a drilled group, then settings,
        // then account. With nothing left, back only returns focus to the sidebar.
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

    Box(
        Modifier
            .fillMaxSize()
            .background(DSColor.AppBackground)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Preview events reach this box before its focused children, so these keys win
                // over any child handling. Escape closes search before the modal, matching the
                // back order.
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
        // Lets any descendant open the content menu modal without passing a callback down.
        CompositionLocalProvider(LocalOpenContentMenu provides { modal = MainModal.ContentMenu(it) }) {
            Row(Modifier.fillMaxSize().blur(blurRadius)) {
                MainSidebar(
                    viewModel = viewModel,
                    profiles = profiles,
                    account = account,
                    menu = accountMenu,
                    focusRequester = sidebarFocus,
                    contentFocus = contentFocus,
                    onFocusChanged = { sidebarHasFocus = it },
                    onSelect = {
                        resetNavigation()
                        focusFirstContent++
                    },
                )
                MainContent(
                    appState = appState,
                    env = env,
                    scope = scope,
                    sync = sync,
                    strings = strings,
                    viewModel = viewModel,
                    actions = actions,
                    topBarActions = topBarActions,
                    groupOpen = groupOpen,
                    vodGroup = vodGroup,
                    seriesGroup = seriesGroup,
                    isSettingsOpen = isSettingsOpen,
                    isAccountOpen = isAccountOpen,
                    onOpenModal = { modal = it },
                    topBarFocus = topBarFocus,
                    accountFocus = accountFocus,
                    contentFocus = contentFocus,
                    firstContentFocus = firstContentFocus,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Local copy so the when below can smart-cast a stable value.
        val current = modal
        if (current != null) {
            val close: () -> Unit = { modal = null }
            DSModalBackdrop(close)
            // Keyed on the modal value, so moving from one modal to another, such as switcher to
            // editor, drops the old card's remembered state instead of reusing it.
            key(current) {
                Box(Modifier.align(Alignment.Center).modalFocusTrap()) {
                    TvZoom {
                        when (current) {
                            MainModal.Auth -> AuthCard(
                                sync,
                                { modal = MainModal.Qr(QRLoginRole.Requester) },
                                close,
                            )
                            is MainModal.SourceEditor -> LoginScreen(
                                appState,
                                logo,
                                {
                                    // The modal is closed before the account reload starts.
                                    modal = null
                                    appState.reloadActiveAccount()
                                },
                                current.source,
                                close,
                            )
                            MainModal.ProfileSwitcher -> ProfileSwitcherCard(
                                profiles.profiles,
                                profiles.activeProfile?.id,
                                {
                                    modal = null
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
                            MainModal.Update -> UpdateCard(updater, env.appScope, close)
                            is MainModal.ContentMenu -> ContentMenuCard(
                                current.target,
                                viewModel,
                                actions,
                                appState::openPlayer,
                                close,
                            )
                            is MainModal.ProfileEditor -> {
                                val profile = current.profile
                                ProfileFormCard(
                                    profile,
                                    { name, isKids ->
                                        if (profile != null) {
                                            // A non-null profile means editing; null means
                                            // creating. Either way the user returns to the
                                            // switcher.
                                            profiles.updateProfile(profile.copy(name = name, isKids = isKids))
                                        } else {
                                            profiles.createProfile(name, isKids)
                                        }
                                        modal = MainModal.ProfileSwitcher
                                    },
                                    close,
                                    // The last remaining profile can't be deleted.
                                    if (profile != null && profiles.profiles.size > 1) {
                                        {
                                            // Only reachable when more than one profile exists,
                                            // per the check above.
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

        // Drawn after the modal in this Box, so search sits on top of any modal. The loading
        // overlay below sits above both.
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

        // Shown only before the first content arrives; later catalog loads do not cover the screen
        // again.
        AnimatedVisibility(
            visible = viewModel.isLoadingCatalog && !viewModel.hasLoadedContent,
            exit = fadeOut(tween(200)),
        ) {
            InitialLoadingOverlay(viewModel, logo)
        }
    }
}
