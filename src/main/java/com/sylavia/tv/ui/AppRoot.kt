/*
 * Picks which top-level TV screen to show and builds the login and profile forms those screens
 * use. AppRoot reads the active account, active profile and sync session from TvState and shows
 * one screen: a spinner, an auth sheet, the source login form, a profile form or the main screen.
 * LoginScreen holds a LoginViewModel for one source, and its submit runs submitLogin. On success
 * it calls back into AppRoot's onSuccess, which reloads the active account so AppRoot moves to a
 * later branch. The auth-sheet and QR flags are local remembered state that only AppRoot's
 * callbacks change, and the QR card is drawn over whichever branch is showing.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.sylavia.core.model.IPTVSource
import com.sylavia.core.model.Profile
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSModalCloseButton
import com.sylavia.designsystem.components.DSSecondaryButton
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.DSCheckbox
import com.sylavia.designsystem.components.DSSegmentedTabs
import com.sylavia.designsystem.components.DSModalBackdrop
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.LoginViewModel
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.tv.TvEnvironment
import com.sylavia.tv.TvState

import kotlinx.coroutines.launch

/* ---- Top level ---- */

@Composable
fun AppRoot(appState: TvState, bitmap: ImageBitmap?) {
    val s = LocalStrings.current
    val sync = appState.env.sync
    // Auth sheet above the standalone login screen.
    var showAuthCard by remember { mutableStateOf(false) }
    // QR "approve on phone" card, opened from the auth sheet.
    var showQrLogin by remember { mutableStateOf(false) }
    // Re-evaluate the gate whenever the account version changes.
    LaunchedEffect(sync.accountVersion) { if (sync.accountVersion > 0) appState.reloadActiveAccount() }

    // Both values are read on every recomposition. The when below tests every account case before
    // any profile case, so a missing account always wins over a missing profile.
    val activeAccount = appState.activeAccount
    val activeProfile = appState.env.profileCoordinator.activeProfile

    Box(
        Modifier.fillMaxSize().background(DSColor.appBackground),
        contentAlignment = Alignment.Center
    ) {
        // Branches are tested top to bottom and the first match wins. For example, with no
        // account, a session present and isSyncing false, A fails on syncing and B fails because
        // it needs session == null. C then matches, showing the login form with the signed-in
        // e-mail and no Zolt button.
        when {
            // A. Signed in but no active account yet while syncing — recovering it.
            activeAccount == null && sync.session != null && sync.isSyncing -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DSSpinner(size = 30.dp)
                    DSText(s.recoveringAccount, style = DSFont.footnote, color = DSColor.textTertiary)
                }
            }
            // B. Standalone auth sheet above the source-less login form.
            activeAccount == null && showAuthCard && sync.session == null -> {
                // Closing only clears showAuthCard, and B needs that flag, so the next
                // recomposition falls through to C. Once a session exists B stops matching even if
                // the flag is still true.
                AuthCard(sync = sync, onShowQr = { showQrLogin = true }, onClose = { showAuthCard = false })
            }
            // C. Foundation screen — IPTV source login (+ the signed-in e-mail, if any).
            activeAccount == null -> {
                // Passing null for onSignInWithZolt when a session exists makes LoginScreen hide
                // its divider and secondary button. After a successful source login,
                // reloadActiveAccount lets activeAccount read non-null and moves the gate past C.
                LoginScreen(
                    appState = appState,
                    bitmap = bitmap,
                    onSuccess = { appState.reloadActiveAccount() },
                    onSignInWithZolt = if (sync.session == null) ({ showAuthCard = true }) else null,
                    signedInEmail = sync.session?.email
                )
            }
            // D. Profile syncing — no active profile yet while the signed-in account syncs.
            activeProfile == null && sync.session != null && sync.isSyncing -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DSSpinner(size = 30.dp)
                    DSText(s.syncingAccount, style = DSFont.footnote, color = DSColor.textTertiary)
                }
            }
            // E. No active profile — create one.
            activeProfile == null -> {
                // No onClose is passed, so the form shows its explanation text and no close
                // button. AppRoot only reaches F once activeProfile reads non-null after
                // createProfile.
                ProfileFormCard(profile = null, onSave = { name, isChild ->
                    appState.env.profileCoordinator.createProfile(name, isChild)
                })
            }
            // F. Main.
            else -> {
                // Reaching else means C and E did not match, so activeAccount and activeProfile
                // are non-null here. The key drops all remembered state inside MainScreen whenever
                // the account version or the profile id changes, so MainScreen starts fresh for
                // the new account or profile.
                key(appState.accountVersion, activeProfile.id) {
                    MainScreen(appState = appState, account = activeAccount, profileId = activeProfile.id, logo = bitmap)
                }
            }
        }

        // QR "approve on phone" — floated above whichever gate screen is showing.
        if (showQrLogin) {
            // It is drawn after the when block inside the same Box, so the backdrop and the card
            // stack above the current gate screen. Dismissing only clears showQrLogin and leaves
            // the screen beneath unchanged.
            DSModalBackdrop(onDismiss = { showQrLogin = false })
            Box(Modifier.align(Alignment.Center).modalFocusTrap(), contentAlignment = Alignment.TopStart) {
                QRLoginCard(
                    coordinator = sync,
                    client = appState.env.httpClient,
                    role = QRLoginRole.Requester,
                    onClose = { showQrLogin = false }
                )
            }
        }
    }
}

/* ---- Login screen ---- */

@Composable
fun LoginScreen(
    appState: TvState,
    bitmap: ImageBitmap?,
    onSuccess: () -> Unit,
    source: IPTVSource? = null,
    onClose: (() -> Unit)? = null,
    onSignInWithZolt: (() -> Unit)? = null,
    signedInEmail: String? = null
) {
    val s = LocalStrings.current
    val env = appState.env
    // Keyed on source?.id, so editing a different source builds a new view model. Every add-source
    // use, where id is null, shares one instance for as long as this composable stays. userAgent
    // is passed as a lambda, so the cache manager is read when the view model calls it, not here.
    val vm = remember(source?.id) {
        LoginViewModel(
            accountStore = env.accountStore,
            httpClient = env.httpClient,
            userAgent = { env.cacheManager.loadUserAgent() },
            account = source?.account,
            sourceId = source?.id,
            existingName = source?.name
        )
    }
    val scope = rememberCoroutineScope()
    // True while focus sits in the name field or in the mode's field group. Only then does the
    // Enter handler below submit.
    var fieldFocused by remember { mutableStateOf(false) }
    // On the name field and on the mode's fields, which the tabs separate.
    val fieldFocus = Modifier.onFocusChanged { fieldFocused = it.hasFocus }

    // The guard mirrors the button's enabled flag. Extra Enter presses while a connect runs do
    // nothing and launch no second request. The coroutine uses the composition's scope, so it is
    // cancelled if the form leaves composition.
    val submit: () -> Unit = { if (vm.canSubmit && !vm.isConnecting) scope.launch { submitLogin(vm, env, onSuccess) } }

    Column(
        Modifier
            .width(420.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .padding(36.dp)
            .onPreviewKeyEvent {
                // Only KeyDown in a text field submits, so one press sends once and the buttons and
                // tabs take their own Enter. Returning true consumes Enter in the preview pass,
                // before the focused text field sees it.
                if (fieldFocused && it.type == KeyEventType.KeyDown && it.key == Key.Enter) { submit(); true } else false
            },
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // An onClose means the form opens as a dialog to add or edit a source, with a title and
        // close button. Without it the form is the standalone start screen and shows the logo.
        if (onClose != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DSText(if (source != null) s.editSource else s.addSource, Modifier.weight(1f), DSFont.bodySemibold)
                DSModalCloseButton(onClick = onClose)
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                bitmap?.let {
                    Image(bitmap = it, contentDescription = null, modifier = Modifier.size(34.dp))
                }
                DSText("Zolt Player", style = DSFont.sidebarLogo.copy(fontSize = DSFont.sectionTitle.fontSize * 1.0526316f))
            }
        }

        // The name field carries fieldFocus itself because it sits outside the mode-specific
        // block.
        TvTextField(vm.sourceName, { vm.sourceName = it }, s.sourceNameOptional, fieldFocus)

        // Tabs
        DSSegmentedTabs(
            items = LoginViewModel.Mode.entries.map { if (it == LoginViewModel.Mode.Xtream) s.xtreamCodes else s.m3uPlaylist },
            selectedIndex = LoginViewModel.Mode.entries.indexOf(vm.mode),
            onSelect = { vm.mode = LoginViewModel.Mode.entries[it] }
        )

        // For Xtream, fieldFocus goes on the wrapping Column, and hasFocus there is true while any
        // of its three fields is focused. For M3U the single field carries it directly.
        when (vm.mode) {
            LoginViewModel.Mode.Xtream -> Column(fieldFocus, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                TvTextField(vm.hostAndPort, { vm.hostAndPort = it }, s.hostPlaceholder)
                TvTextField(vm.username, { vm.username = it }, s.username)
                TvTextField(vm.password, { vm.password = it }, s.password, isPassword = true)
            }
            LoginViewModel.Mode.M3U -> TvTextField(vm.m3uURL, { vm.m3uURL = it }, s.m3uUrlPlaceholder, fieldFocus)
        }

        if (signedInEmail != null) {
            DSText(s.signedInWithoutSource(signedInEmail), style = DSFont.footnote, color = DSColor.textTertiary)
        }

        // The view model keeps the error as a value, and s.message turns it into localized text.
        // Nothing is shown while error is null.
        vm.error?.let { ErrorBanner(s.message(it)) }

        // enabled uses the same condition as submit, so clicking and pressing Enter obey one rule.
        // The spinner replaces the label while a connect is running.
        TvButton(
            onClick = submit,
            loading = vm.isConnecting,
            enabled = vm.canSubmit && !vm.isConnecting
        ) {
            if (vm.isConnecting) DSSpinner(size = 20.dp)
            else DSText(s.signIn, style = DSFont.bodySemibold, color = DSColor.textPrimary)
        }

        // Shown only when AppRoot passes a callback, which it does only when no session exists.
        if (onSignInWithZolt != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.weight(1f).height(1.dp).background(DSColor.borderSubtle))
                DSText(s.or, style = DSFont.footnote, color = DSColor.textQuaternary)
                Box(Modifier.weight(1f).height(1.dp).background(DSColor.borderSubtle))
            }
            DSSecondaryButton(text = s.signInWithZoltAccount, onClick = onSignInWithZolt)
        }
    }
}

/**
 * Shows one message in full-width footnote text, with error colors and a rounded, bordered
 * background matching input corners.
 */
@Composable
fun ErrorBanner(message: String) {
    DSText(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.input))
            .background(DSColor.errorBackground)
            .border(1.dp, DSColor.errorBorder, RoundedCornerShape(DSRadius.input))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        style = DSFont.footnote,
        color = DSColor.errorText
    )
}

/* ---- Profile form ---- */

@Composable
fun ProfileFormCard(
    profile: Profile?,
    onSave: (String, Boolean) -> Unit,
    onClose: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) {
    // The initial values come from profile on first composition. In create mode, with profile
    // null, that means an empty name and a non-child profile.
    var name by remember { mutableStateOf(profile?.name ?: "") }
    var isChild by remember { mutableStateOf(profile?.isChild ?: false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val s = LocalStrings.current
    // Blank names cannot be saved, and the saved name is trimmed. For example, "  Ana " saves as
    // "Ana", and "   " leaves the button disabled.
    val canSave = name.isNotBlank()
    val isEdit = profile != null

    Column(
        Modifier
            .width(420.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .padding(36.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (onDismiss != null) {
                DSIconButton(onClick = onDismiss, size = 26.dp, cornerRadius = DSRadius.categoryRow, backgroundColor = Color.Transparent) {
                    DSText("‹", style = DSFont.bodySemibold, color = DSColor.textPrimary)
                }
            }
            DSText(
                text = if (isEdit) s.editProfile else s.newProfile,
                modifier = Modifier.weight(1f),
                style = DSFont.bodySemibold
            )
            if (onClose != null) DSModalCloseButton(onClick = onClose)
        }

        // The explanation appears only on first-run creation, as shown by AppRoot's branch E, not
        // when editing or when opened as a closable dialog.
        if (!isEdit && onClose == null) {
            DSText(s.profileExplanation, style = DSFont.footnote, color = DSColor.textQuaternary)
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // onDone checks canSave itself, so pressing Done on the keyboard cannot save a blank
            // name while the button is disabled.
            TvTextField(
                value = name, onValueChange = { name = it }, placeholder = s.profileName,
                onDone = { if (canSave) onSave(name.trim(), isChild) }
            )
            DSCheckbox(isChild, { isChild = it }, s.childProfile)
        }

        // This click does not check canSave; it relies on enabled = canSave to block blank names.
        TvButton(
            if (isEdit) s.save else s.createProfile,
            onClick = { onSave(name.trim(), isChild) },
            enabled = canSave
        )

        // Deleting takes two steps: the red text only sets showDeleteConfirm, and onDelete runs
        // only from the confirm row. Cancel resets the flag.
        if (onDelete != null) {
            if (showDeleteConfirm) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    DSText(s.deleteProfileConfirm, style = DSFont.footnote, color = DSColor.errorText)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        TvButton(s.delete, onClick = onDelete, primary = false)
                        TvButton(s.cancel, onClick = { showDeleteConfirm = false }, primary = false)
                    }
                }
            } else {
                // Plain red text button, centered.
                val dsInteraction = rememberDSInteraction()
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    DSText(
                        s.deleteThisProfile,
                        Modifier.dsClickable(dsInteraction.source) { showDeleteConfirm = true },
                        style = DSFont.footnote,
                        color = DSColor.errorText
                    )
                }
            }
        }

        // As the last child of a spacedBy(24.dp) column, this zero-size spacer still receives the
        // 24dp gap before it. That adds extra space under the last visible item.
        Spacer(Modifier.size(0.dp))
    }
}

/** Adds (or saves) the source typed in [vm]; [onSuccess] runs once it is stored. Failures stay in
 *  [LoginViewModel.error] for the form to show. */
private suspend fun submitLogin(vm: LoginViewModel, env: TvEnvironment, onSuccess: () -> Unit) {
    // A non-null result from connect counts as success. On null nothing is called and the form
    // keeps showing vm.error.
    if (vm.connect() != null) onSuccess()
}
