/*
 * Compose screens for the account area: a modal card for signing in or creating an account, and a
 * scrollable account page with subscription details, links to the hosted account service, the
 * signed-in device list and sign-out. All of them read and change state held in SyncCoordinator.
 * The card calls signIn or signUp and then checks authMessage to decide whether to close. The page
 * refreshes the device list when it enters composition and draws session, devices and devicesError
 * from the coordinator. AccountPageSlot places the page in the main screen and turns its upgrade
 * and connect-phone callbacks into MainModal values.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.SyncedDevice
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSModalCloseButton
import com.sylavia.designsystem.components.DSSecondaryButton
import com.sylavia.designsystem.components.DSSegmentedTabs
import com.sylavia.designsystem.components.DSSettingsCard
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.tv.TvState
import io.ktor.client.HttpClient
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaInstant

/** Sign-in card (email/password, sign-up toggle, QR sign-in). */
@Composable
fun AuthCard(sync: SyncCoordinator, onShowQr: () -> Unit, onClose: () -> Unit) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    var signUp by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // True while a sign-in or sign-up request runs; it blocks a second submit and swaps the button
    // label for a spinner.
    var busy by remember { mutableStateOf(false) }
    // Tracks whether focus is anywhere inside the text-field column, so the Enter handler below
    // submits only from the fields and not when a button has focus.
    var fieldFocused by remember { mutableStateOf(false) }

    // Clear a leftover error from a previous attempt when the card opens.
    LaunchedEffect(Unit) { sync.clearAuthError() }

    // Shown only once something is typed into the confirm field: password "abcdef" with confirm
    // "abc" yields the message, while an empty confirm yields null.
    val mismatch = if (signUp && confirm.isNotEmpty() && password != confirm) s.passwordsDontMatch else null
    // Needs a non-blank email and a password of at least 6 characters, plus a non-empty matching
    // confirm on sign-up; "abc12" (5 characters) keeps the form invalid whatever the email.
    val formValid = email.isNotBlank() && password.length >= 6 && (!signUp || (confirm.isNotEmpty() && password == confirm))

    fun submit() {
        // Ignores calls from Enter or the button while the form is invalid or a request is already
        // running.
        if (!formValid || busy) return
        scope.launch {
            busy = true
            // Only the email is trimmed; the password is sent exactly as typed.
            if (signUp) sync.signUp(email.trim(), password) else sync.signIn(email.trim(), password)
            // Cleared before the result check, so on failure the spinner stops and the form can be
            // edited and resubmitted.
            busy = false
            // Only dismiss on success — failures surface in authMessage (shown in the card).
            if (sync.authMessage == null) onClose()
        }
    }

    // Routes Enter in the text fields to the form's submit; the buttons take their own Enter.
    Box(modifier = Modifier.onPreviewKeyEvent { e ->
        if (fieldFocused && e.type == KeyEventType.KeyDown && e.key == Key.Enter) { submit(); true } else false
    }) {
        ModalCard {
            // Header: title plus the close button.
            Row(verticalAlignment = Alignment.CenterVertically) {
                DSText(s.zoltAccount, modifier = Modifier.weight(1f), style = DSFont.bodySemibold)
                DSModalCloseButton(onClick = onClose)
            }
            // Sign in / create account tabs.
            DSSegmentedTabs(
                items = listOf(s.signIn, s.createAccountTab),
                selectedIndex = if (signUp) 1 else 0,
                onSelect = { signUp = it == 1; sync.clearAuthError() },
            )
            // Email, password and, on sign-up, the repeated password.
            Column(Modifier.onFocusChanged { fieldFocused = it.hasFocus }, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                TvTextField(value = email, onValueChange = { email = it }, placeholder = s.email)
                TvTextField(value = password, onValueChange = { password = it }, placeholder = s.passwordMinLength, isPassword = true)
                if (signUp) {
                    TvTextField(value = confirm, onValueChange = { confirm = it }, placeholder = s.confirmPassword, isPassword = true)
                }
            }
            // The live confirm-password mismatch takes precedence over the auth error.
            (mismatch ?: sync.authMessage?.let { s.message(it) })?.let { ErrorBanner(it) }
            // Disabled whenever the form is invalid or a request is running; the label becomes a
            // spinner while busy.
            TvButton(onClick = { submit() }, loading = busy, enabled = formValid && !busy) {
                if (busy) DSSpinner()
                else DSText(if (signUp) s.createAccountTab else s.signIn, style = DSFont.bodySemibold)
            }
            // Hands QR sign-in to the caller through onShowQr; the card does not close itself
            // here.
            DSSecondaryButton(s.qrSignInButton, onClick = onShowQr, modifier = Modifier.fillMaxWidth())
            DSText(s.accountOptionalNote, style = DSFont.footnote, color = DSColor.textQuaternary)
        }
    }
}

/** Account page content (scrollable). */
@Composable
fun AccountPage(sync: SyncCoordinator, http: HttpClient, onUpgrade: () -> Unit, onConnectPhone: () -> Unit) {
    val s = LocalStrings.current
    // With no session, nothing is drawn.
    val session = sync.session ?: return
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the device list is refreshed once each time the page enters composition.
    LaunchedEffect(Unit) { sync.refreshDevices() }
    // Keeps only the base language, e.g. "pt-BR" becomes "pt"; it is passed to the account link
    // and the fallback URL.
    val lang = s.languageCode.substringBefore('-')
    // Remembered so the page keeps one client across recompositions.
    val billing = remember { BillingClient(http) }

    // Opens a hosted account page in the browser, through a signed-in link when a token
    // is available; otherwise (or if the link request fails) the plain page is opened.
    fun openAccount(path: String) {
        scope.launch {
            val token = sync.currentAccessToken()
            val url = if (token != null) {
                // Any failure while creating the signed-in link is caught here and becomes null,
                // which selects the plain URL below.
                runCatching { billing.createAccountLink(path, lang, accessToken = token) }.getOrNull()
            } else {
                null
            } ?: "https://account.player-app.example$path?lang=$lang"
            openExternalUrl(url)
        }
    }

    // Scrolls vertically and centres a column capped at 640 dp, so the cards do not stretch across
    // a wide screen.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.widthIn(max = 640.dp).padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Connected account + subscription details.
            DSSettingsCard(title = s.connectedAccount, subtitle = session.email ?: "", accessory = { ProAccountAccessory(sync, onUpgrade) }) {
                SubscriptionDetails(sync, http, onUpgrade)
            }
            // Manage account — links to the hosted account service.
            DSSettingsCard(title = s.manageAccountTitle, subtitle = s.manageAccountText) {
                // An empty path opens the root of the hosted account pages.
                TvButton(s.manageAccountTitle, onClick = { openAccount("") }, primary = false)
            }
            // Signed-in devices.
            DSSettingsCard(title = s.devicesTitle, subtitle = s.devicesText) {
                DevicesList(sync)
                TvButton(s.qrTitle, onClick = onConnectPhone, primary = false)
            }
            // Sign out + a quiet "Delete my account" link that hands off to the hosted
            // account service.
            DSSettingsCard(title = s.signOutTitle, subtitle = s.signOutText) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Runs in the page's coroutine scope, so the button does not wait for sign-out
                    // to finish.
                    TvButton(s.signOut, onClick = { scope.launch { sync.signOut(resetToManual = false) } }, fillWidth = false, primary = false)
                    val deleteInteraction = rememberDSInteraction()
                    DSText(
                        s.deleteMyAccount,
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .dsClickable(deleteInteraction.source) { openAccount("/delete") },
                        style = DSFont.footnote,
                        color = DSColor.textTertiary,
                    )
                }
            }
        }
    }
}

@Composable
private fun DevicesList(sync: SyncCoordinator) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The device currently being disconnected; only its row shows a spinner.
    var revokingId by remember { mutableStateOf<String?>(null) }
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        when {
            // The spinner appears only while loading with nothing listed yet; during a refresh
            // that already has devices, the old rows stay visible.
            sync.isLoadingDevices && sync.devices.isEmpty() -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    DSSpinner(size = 14.dp)
                    DSText(s.loading, style = DSFont.footnote, color = DSColor.textTertiary)
                }
            }
            sync.devices.isEmpty() -> {
                DSText(s.noDevices, style = DSFont.footnote, color = DSColor.textTertiary)
            }
            else -> {
                sync.devices.forEachIndexed { i, device ->
                    val isMine = device.id == sync.currentDeviceId
                    DeviceRow(
                        device = device,
                        isCurrent = isMine,
                        isRevoking = revokingId == device.id,
                        canRevoke = revokingId == null,
                        onRevoke = {
                            scope.launch {
                                // The id is set before the call and cleared after it returns. Only
                                // the matching row shows a spinner, and all buttons become enabled
                                // again afterwards.
                                revokingId = device.id
                                sync.revokeDevice(device)
                                revokingId = null
                            }
                        },
                    )
                    // Draws dividers only between rows, never after the last one; three devices
                    // get two dividers.
                    if (i < sync.devices.size - 1) {
                        Box(Modifier.fillMaxWidth().padding(vertical = 10.dp).height(1.dp).background(DSColor.borderSubtle))
                    }
                }
            }
        }
        // Inline error when listing or revoking devices fails.
        sync.devicesError?.let {
            DSText(s.message(it), modifier = Modifier.padding(top = 6.dp), style = DSFont.footnote, color = DSColor.errorText)
        }
    }
}

@Composable
private fun DeviceRow(
    device: SyncedDevice,
    isCurrent: Boolean,
    isRevoking: Boolean,
    canRevoke: Boolean,
    onRevoke: () -> Unit,
) {
    val s = LocalStrings.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Maps the platform string to an icon; any value not listed, including an unknown one,
        // falls back to the laptop icon.
        val icon = when (device.platform) {
            "ios", "android" -> ZoltIcons.iphone
            "macos", "windows" -> ZoltIcons.desktopComputer
            else -> ZoltIcons.laptopComputer
        }
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            DSIcon(icon = icon, size = 18f, tint = DSColor.textSecondary)
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                DSText(device.name, style = DSFont.bodyMedium, maxLines = 1)
                if (isCurrent) {
                    DSText(
                        s.thisDevice,
                        modifier = Modifier.background(DSGradient.accent, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                        style = DSFont.caption,
                        color = DSColor.accentForeground,
                    )
                }
            }
            // Platform + last active.
            DSText(s.platformLabel(device.platform), style = DSFont.caption, color = DSColor.textTertiary)
            // The timestamp is formatted in the current UI language and then placed into the
            // localized "last active" text.
            DSText(s.lastActive(formatLastActive(device.lastActiveAt, s.languageCode)), style = DSFont.caption, color = DSColor.textQuaternary)
        }
        // Disconnect is never offered on the current device. Disabled while any revoke is
        // in flight; the row being revoked shows a spinner instead of the label.
        if (!isCurrent) {
            TvButton(onClick = onRevoke, primary = false, enabled = canRevoke) {
                if (isRevoking) DSSpinner(size = 14.dp) else DSText(s.disconnect, style = DSFont.footnote, color = DSColor.textPrimary)
            }
        }
    }
}

/** Localized medium date + short time in the system time zone. */
private fun formatLastActive(instant: Instant, languageCode: String): String {
    // Medium date and short time, in the locale built from the language tag, e.g. "de" gives
    // German month names.
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(languageCode))
    // Converts the kotlinx instant to java.time and uses the system default zone, matched to a
    // java ZoneId by its id.
    return formatter.format(instant.toJavaInstant().atZone(ZoneId.of(TimeZone.currentSystemDefault().id)))
}

/** Shared modal-card container. */
@Composable
private fun ModalCard(width: Int = 420, content: @Composable () -> Unit) {
    // The same shape is used for clip, background and border, so the fill and the 1 dp outline
    // follow the rounded corners; width defaults to 420 dp.
    val shape = RoundedCornerShape(DSRadius.modal)
    Column(
        modifier = Modifier
            .width(width.dp).clip(shape)
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, shape)
            .padding(36.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * Holds the dependencies that AccountPage needs and turns its callbacks into changes of the shared
 * modal state, so the page never edits that state itself.
 */
class AccountPageSlot(
    private val sync: SyncCoordinator,
    private val appState: TvState,
    private val modal: MutableState<MainModal?>,
) {
    @Composable
    fun Content() {
        AccountPage(
            sync = sync,
            http = appState.env.httpClient,
            onUpgrade = { modal.value = MainModal.Pro(null) },
            onConnectPhone = { modal.value = MainModal.Qr(QRLoginRole.Approver) },
        )
    }
}
