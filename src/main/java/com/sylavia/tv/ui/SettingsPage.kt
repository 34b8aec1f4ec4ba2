/*
 * Builds the TV settings screen, where the user manages IPTV sources, sets a custom User-Agent,
 * picks a language, checks for updates and resets the app. SettingsPage loads the source list and
 * active source id from the account store into remembered state, and keeps a map of per-source
 * test results keyed by source id. Each source row's test action marks its entry Testing and
 * launches runSourceTest, which writes Success or Failure back into that same map for SourceRow
 * and SourceSubtitle to render. Deleting a source goes through reloadSources, which rereads the
 * list and active id and empties the whole result map. ResetCard asks for confirmation before
 * handing off to resetApp on the app scope, and SettingsPageSlot wires the page to the modal
 * state, choosing between the source editor, the Pro prompt and the update dialog.
 */
package com.sylavia.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sylavia.android.platform.AppRelaunch
import com.sylavia.core.cache.AccountStore
import com.sylavia.core.cache.AppReset
import com.sylavia.core.cache.FileStorage
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.IPTVSource
import com.sylavia.core.network.M3UException
import com.sylavia.core.network.SourceTestResult
import com.sylavia.core.network.SourceTester
import com.sylavia.core.network.XtreamException
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSDropdownMenu
import com.sylavia.designsystem.components.DSDropdownMenuRow
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSSettingsCard
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import com.sylavia.tv.TvEnvironment
import com.sylavia.tv.TvState
import com.sylavia.tv.ZoltTvApp
import java.io.File
import java.text.NumberFormat
import java.time.LocalDateTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.io.appendText
import kotlin.io.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reset for the TV app: sign out (bounded so a hang can't block it), request the reset
 * via [AppReset], then relaunch the app.
 */
internal suspend fun resetApp(appState: TvState, context: Context) {
    // The sign-out gets at most 8,000 ms; on timeout withTimeoutOrNull returns null and the reset
    // goes ahead anyway, since the result is not checked. An exception thrown by the sign-out
    // itself is not caught here and would stop the steps below.
    withTimeoutOrNull(8_000) { appState.env.sync.signOutForReset() }
    AppReset.request(appState.env.storage as FileStorage)
    AppRelaunch.now(context)
}

/**
 * Probes one IPTV source and stores the outcome into [testStates] under [source]'s id.
 */
@Suppress("TooGenericExceptionCaught") // cancellation is rethrown; any other failure is logged and stored
internal suspend fun runSourceTest(
    testStates: SnapshotStateMap<String, SourceTestState>,
    source: IPTVSource,
    viewModel: MainViewModel,
    appState: TvState,
) {
    // The whole try expression is the value being stored, so the map entry is written only once
    // the probe has finished or failed; until then the row keeps whatever state the caller set,
    // such as Testing.
    testStates[source.id] = try {
        SourceTestState.Success(
            SourceTester.test(source.account, viewModel.userAgent ?: "", appState.env.httpClient),
        )
    } catch (cancel: CancellationException) {
        // Rethrown so coroutine cancellation ends the coroutine instead of being turned into a
        // Failure entry by the generic catch below.
        throw cancel
    } catch (error: Exception) {
        // The log line is written before the Failure state is stored, and the exception object
        // itself is kept in the map so SourceSubtitle can choose a message from its type.
        appendSourceTestLog(source, error)
        SourceTestState.Failure(error)
    }
}

/**
 * Settings page: IPTV sources, User-Agent, language, updates and app reset.
 */
@Composable
fun SettingsPage(
    appState: TvState,
    viewModel: MainViewModel,
    scope: CoroutineScope,
    onCheckUpdates: () -> Unit = {},
    onEditSource: (IPTVSource?) -> Unit,
) {
    // The strings and account store are read on each recomposition, but the state below is created
    // only once, on the first composition.
    val strings = LocalStrings.current
    val accountStore = appState.env.accountStore

    // The source list is read from the store once; after that it changes only through
    // reloadSources, so edits made elsewhere are not picked up here by themselves.
    val sources = remember { mutableStateOf(accountStore.loadSources()) }
    val activeSourceId = remember {
        // With no stored active id the first source counts as active; with no sources at all the
        // id is null and no row is marked.
        mutableStateOf(accountStore.loadActiveSourceId() ?: sources.value.firstOrNull()?.id)
    }
    // Holds test results by source id; a missing key means the source has not been tested since
    // the map was last cleared.
    val testStates = remember { mutableStateMapOf<String, SourceTestState>() }
    // The draft starts from the saved value, with an empty field when none is set, and is saved to
    // the view model only when Save is pressed.
    val userAgentDraft = remember { mutableStateOf(viewModel.userAgent ?: "") }

    // The whole page scrolls as one, and TopCenter keeps the column, capped at 640 dp wide,
    // centred on wide screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // IPTV sources
            DSSettingsCard(
                title = strings.sourcesTitle,
                subtitle = strings.sourcesText,
                accessory = {
                    DSIconButton(
                        onClick = { onEditSource(null) },
                        icon = { IconWord(strings.add) {
                            DSIcon(
                                icon = ZoltIcons.plusCircle,
                                size = 14f,
                                tint = Color.White,
                            )
                        } },
                        size = 30.dp,
                        square = false,
                    )
                },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // canDelete is true only while more than one source exists, so the last
                    // remaining source never shows a delete button here.
                    sources.value.forEach { source ->
                        SourceRow(
                            source = source,
                            isActive = source.id == activeSourceId.value,
                            canDelete = sources.value.size > 1,
                            testState = testStates[source.id],
                            onTest = {
                                testStates[source.id] = SourceTestState.Testing
                                scope.launch {
                                    // runSourceTest gets the shared map so it can replace the Testing
                                    // state set just above with the final result. It runs on the
                                    // caller's scope.
                                    runSourceTest(
                                        source = source,
                                        viewModel = viewModel,
                                        appState = appState,
                                        testStates = testStates,
                                    )
                                }
                            },
                            onActivate = {
                                accountStore.setActiveSourceId(source.id)
                                appState.reloadActiveAccount()
                            },
                            onEdit = { onEditSource(source) },
                            onDelete = {
                                val wasActive = source.id == activeSourceId.value
                                accountStore.removeSource(source.id)
                                appState.env.sync.deleteSource(source.id)
                                reloadSources(accountStore, testStates, sources, activeSourceId)
                                if (wasActive) {
                                    // wasActive is read before reloadSources replaces
                                    // activeSourceId with the store's value or the first remaining
                                    // source, so the account is reloaded only when the deleted
                                    // source was the one in use.
                                    appState.reloadActiveAccount()
                                }
                            },
                        )
                    }
                }
            }

            // User-Agent; an empty draft clears the custom value
            DSSettingsCard(
                title = "User-Agent",
                subtitle = strings.userAgentText,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TvTextField(
                        value = userAgentDraft.value,
                        onValueChange = { userAgentDraft.value = it },
                        placeholder = strings.userAgentPlaceholder,
                        modifier = Modifier.weight(1f),
                    )
                    // The draft is trimmed before saving, so a whitespace-only entry such as "   "
                    // becomes "" and then null, the same as an empty field; the field itself keeps
                    // the untrimmed text.
                    TvButton(
                        text = strings.save,
                        fillWidth = false,
                        onClick = {
                            val trimmed = userAgentDraft.value.trim()
                            viewModel.userAgent = trimmed.ifEmpty { null }
                        },
                    )
                }
            }

            // Language
            DSSettingsCard(
                title = strings.languageTitle,
                subtitle = strings.languageText,
            ) {
                // A null selection stands for the automatic choice, both in what is shown and in
                // what is passed to setLanguage.
                LanguagePicker(
                    selected = appState.languagePreference,
                    strings = strings,
                    onSelect = { appState.setLanguage(it) },
                )
            }

            // Updates
            UpdatesSettingsCard(
                appState.env.updater,
                appState.env.appScope,
                onCheckUpdates,
            )

            // Reset
            ResetCard(appState)
        }
    }
}

/**
 * Shows the reset control as one of three states: a single reset button, a confirmation with reset
 * and cancel buttons, or a spinner once the reset has started. Focus follows these changes so a
 * remote user lands on the safe choice.
 */
@Composable
private fun ResetCard(state: TvState) {
    val strings = LocalStrings.current
    val context = LocalContext.current
    val isResetting = remember { mutableStateOf(false) }
    val isConfirming = remember { mutableStateOf(false) }
    // Focus targets for the reset and cancel buttons.
    val resetButtonFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    // Only refocus the reset button once the confirmation has been opened.
    val hasAsked = remember { mutableStateOf(false) }

    // The effect reruns each time isConfirming changes, and also runs once on first composition
    // with false; hasAsked being false at that point keeps the card from taking focus when the
    // page opens. runCatching keeps a throw from requestFocus, for example when the target is not
    // attached yet, from escaping the effect.
    LaunchedEffect(isConfirming.value) {
        if (isConfirming.value) {
            runCatching { cancelFocus.requestFocus() }
        } else if (hasAsked.value) {
            runCatching { resetButtonFocus.requestFocus() }
        }
    }

    DSSettingsCard(
        title = strings.resetAppTitle,
        subtitle = strings.resetAppText,
    ) {
        when {
            // The resetting branch is checked first, so once the reset starts the spinner replaces
            // the confirmation even though isConfirming is still true.
            isResetting.value -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DSSpinner(size = 14.dp)
                    DSText(
                        text = strings.resetAppInProgress,
                        style = DSFont.footnote,
                        color = DSColor.textTertiary,
                    )
                }
            }
            isConfirming.value -> {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    DSText(
                        text = strings.resetAppConfirm,
                        style = DSFont.footnote,
                        color = DSColor.errorText,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Focus lands on Cancel, not on the destructive action.
                        TvButton(
                            text = strings.resetAppConfirmButton,
                            fillWidth = false,
                            onClick = {
                                isResetting.value = true
                                state.env.appScope.launch {
                                    // Launched on the app scope instead of the composition's
                                    // scope, so the reset carries on even if this card leaves
                                    // composition. isResetting is only ever set to true, so the
                                    // spinner stays until the relaunch.
                                    resetApp(state, context)
                                }
                            },
                        )
                        // Setting isConfirming to false reruns the effect above, which, with
                        // hasAsked already true, moves focus back to the reset button.
                        TvButton(
                            text = strings.cancel,
                            fillWidth = false,
                            onClick = { isConfirming.value = false },
                            modifier = Modifier.focusRequester(cancelFocus),
                        )
                    }
                }
            }
            else -> {
                // Two-step: the reset asks for confirmation first.
                TvButton(
                    text = strings.resetAppButton,
                    onClick = {
                        hasAsked.value = true
                        isConfirming.value = true
                    },
                    modifier = Modifier.focusRequester(resetButtonFocus),
                )
            }
        }
    }
}

/**
 * Draws one source as a row: its name with a dot when it is active, a subtitle for its type or
 * test result, and buttons to test, activate, edit and delete. The buttons only call the lambdas
 * they are given; the row keeps no state of its own.
 */
@Composable
private fun SourceRow(
    source: IPTVSource,
    isActive: Boolean,
    canDelete: Boolean,
    testState: SourceTestState?,
    onTest: () -> Unit,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val shape = RoundedCornerShape(DSRadius.button)
    // The active source gets a darker translucent background, the others the standard input
    // surface, while the border is the same for both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isActive) Color.Black.copy(alpha = 0.35f) else DSColor.surfaceInput
            )
            .border(1.dp, DSColor.borderMedium, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DSText(
                    text = source.name,
                    style = DSFont.bodyMedium,
                    maxLines = 1,
                )
                // Dot marking the active source
                if (isActive) {
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(DSGradient.accent, CircleShape)
                    )
                }
            }
            SourceSubtitle(source, testState)
        }
        DSIconButton(
            onClick = onTest,
            icon = { IconWord(LocalStrings.current.test) {
                // Checked against the Testing state alone, so the icon reverts to the checkmark as
                // soon as the entry becomes Success or Failure.
                if (testState == SourceTestState.Testing) {
                    DSSpinner(size = 13.dp)
                } else {
                    DSIcon(
                        icon = ZoltIcons.checkmarkCircle,
                        size = 12f,
                        tint = DSColor.textSecondary,
                    )
                }
            } },
            size = 30.dp,
            square = false,
            containerColor = DSColor.surfaceCard,
        )
        // The active source has no Activate button, since activating it again would change
        // nothing.
        if (!isActive) {
            val strings = LocalStrings.current
            TvButton(text = strings.activate, onClick = onActivate, fillWidth = false)
        }
        DSIconButton(
            onClick = onEdit,
            icon = { IconWord(LocalStrings.current.edit) { DSIcon(icon = ZoltIcons.pencil, size = 11f, tint = Color.White) } },
            size = 30.dp,
            square = false,
            containerColor = DSColor.surfaceCard,
        )
        // The delete button is left out entirely, not disabled, when only one source remains.
        if (canDelete) {
            DSIconButton(
                onClick = onDelete,
                icon = { IconWord(LocalStrings.current.delete) { DSIcon(icon = ZoltIcons.trash, size = 11f, tint = Color.White) } },
                size = 30.dp,
                square = false,
                containerColor = DSColor.surfaceCard,
            )
        }
    }
}

/** An icon button's glyph followed by its word, so the placeholder glyphs can be told apart. */
@Composable
private fun IconWord(word: String, icon: @Composable () -> Unit) {
    // The horizontal padding sits inside the icon button, so the button grows to fit the glyph
    // plus the word.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        DSText(text = word, style = DSFont.footnote, maxLines = 1)
    }
}

/**
 * Chooses the second line of a source row from its test state. With no result it shows the type
 * and host, while testing it shows a progress message, and after a test it shows the counts or an
 * error with a matching icon. The type label comes from the account type and is shown only in the
 * first two states.
 */
@Composable
private fun SourceSubtitle(source: IPTVSource, state: SourceTestState?) {
    val strings = LocalStrings.current
    val kindLabel = when (source.account.type) {
        AccountType.Xtream -> strings.xtreamCodes
        AccountType.M3U -> strings.m3uPlaylist
    }
    // A null state covers both a source that was never tested and one whose result was cleared by
    // reloadSources.
    when (state) {
        null -> DSText(
            text = "$kindLabel · ${hostSummary(source)}",
            style = DSFont.footnote,
            color = DSColor.textTertiary,
            maxLines = 1,
        )
        SourceTestState.Testing -> DSText(
            text = "$kindLabel · ${strings.testInProgress}",
            style = DSFont.footnote,
            color = DSColor.textTertiary,
        )
        is SourceTestState.Success -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DSIcon(icon = ZoltIcons.checkmarkCircleFill, size = 9f, tint = DSColor.accentEnd)
            DSText(
                text = resultSummary(state.result, source.account.type, strings),
                style = DSFont.footnote,
                color = DSColor.textTertiary,
                maxLines = 1,
            )
        }
        is SourceTestState.Failure -> Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DSIcon(icon = ZoltIcons.exclamationmarkCircleFill, size = 9f, tint = DSColor.errorText)
            DSText(
                text = testErrorMessage(state.error, strings),
                style = DSFont.footnote,
                color = DSColor.errorText,
                maxLines = 1,
            )
        }
    }
}

/**
 * Builds a short host label for a source. For Xtream it is the host with ":port" added when a port
 * is set, so host "h" with port 8080 gives "h:8080"; a missing host gives an empty host part. For
 * M3U it is the host part of the playlist URL.
 */
private fun hostSummary(source: IPTVSource): String = when (source.account.type) {
    AccountType.Xtream -> {
        val host = source.account.host.orEmpty()
        buildString {
            append(host)
            source.account.port?.let {
                append(":")
                append(it)
            }
        }
    }
    AccountType.M3U -> {
        val raw = source.account.m3uURL
        if (raw == null) "" else raw.substringAfter("://").substringBefore('/').substringBefore(':')
    }
}

/**
 * Formats the counts from a successful test using the locale of the current UI language, not the
 * device locale. M3U shows only the live count, while Xtream passes the live, VOD and series
 * counts in that order.
 */
private fun resultSummary(result: SourceTestResult, type: AccountType, strings: Strings): String {
    // Locale-aware digit grouping ("101.179" in German, not "101,179").
    val nf = NumberFormat.getIntegerInstance(Locale.forLanguageTag(strings.languageCode))
    return when (type) {
        AccountType.M3U -> strings.testResultM3U(nf.format(result.liveCount))
        AccountType.Xtream -> strings.testResultXtream(
            nf.format(result.liveCount),
            nf.format(result.vodCount),
            nf.format(result.seriesCount),
        )
    }
}

/**
 * Only the two network exception types carry an error value that has a localised message; any
 * other exception shows the generic text, and its details go only to the log.
 */
private fun testErrorMessage(error: Exception, strings: Strings): String = when (error) {
    is XtreamException -> strings.sourceTestError(error.error)
    is M3UException -> strings.sourceTestError(error.error)
    else -> strings.unknownError
}

/**
 * Appends a failed source test to a log file under the app files dir, with
 * the source name, its host and the chain of exception messages.
 * Best-effort: any I/O problem is swallowed.
 */
internal fun appendSourceTestLog(source: IPTVSource, error: Exception) {
    runCatching {
        // runCatching is inline, so this return leaves appendSourceTestLog itself: with no app
        // instance nothing is logged and no exception is raised. The log path is the app files dir
        // plus zolt/logs/source-test.log.
        val dir = File(ZoltTvApp.instance?.filesDir ?: return, "zolt")
        val file = File(dir, "logs/source-test.log")
        // mkdirs creates zolt/logs when missing, and its result is ignored; if the directory still
        // cannot be made, the append below throws and runCatching swallows it. length() is 0 for a
        // file that does not exist yet, so the size check below only ever empties an existing log.
        file.parentFile?.mkdirs()
        // Truncate once the log exceeds 256 KB.
        if (file.length() > 256 * 1024) file.writeText("")
        // Walks the exception and its causes until a null cause, keeps non-blank messages and
        // drops repeats, so an outer "test failed" wrapping "timeout" gives "test failed →
        // timeout", and a wrapper that repeats its cause's message appears once.
        val cause = generateSequence(error as Throwable) { it.cause }
            .mapNotNull { it.message?.takeIf(String::isNotBlank) }
            .distinct()
            .joinToString(" → ")
        file.appendText(
            "${LocalDateTime.now()}  ${source.name} " +
                "host=${hostSummary(source)} ${error::class.simpleName}: $cause\n",
        )
    }
}

/**
 * Dropdown for the UI language. The anchor shows the chosen language's native name, or the
 * automatic label when nothing is chosen. The menu lists the automatic option first, then every
 * AppLanguage entry in declaration order, and any choice closes the menu.
 */
@Composable
private fun LanguagePicker(
    selected: AppLanguage?,
    strings: Strings,
    onSelect: (AppLanguage?) -> Unit,
) {
    var isOpen by remember { mutableStateOf(false) }
    DSDropdownMenu(
        expanded = isOpen,
        onExpandedChange = { isOpen = it },
        width = 260.dp,
        anchor = {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(DSRadius.button))
                    .background(DSColor.surfaceInput)
                    .border(1.dp, DSColor.borderMedium, RoundedCornerShape(DSRadius.button))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DSIcon(icon = ZoltIcons.globe, size = 12.5f, tint = DSColor.textSecondary)
                DSText(
                    text = selected?.nativeName ?: strings.languageAutomatic,
                    style = DSFont.footnote,
                    color = DSColor.textPrimary,
                )
            }
        },
    ) {
        DSDropdownMenuRow(
            text = strings.languageAutomatic,
            onClick = {
                onSelect(null)
                isOpen = false
            },
            selected = selected == null,
        )
        // Exactly one row is marked selected, because selected is either null, which matches only
        // the automatic row, or one entry, which matches only its own row.
        AppLanguage.entries.forEach { language ->
            DSDropdownMenuRow(
                text = language.nativeName,
                onClick = {
                    onSelect(language)
                    isOpen = false
                },
                selected = selected == language,
            )
        }
    }
}

/**
 * Refreshes page state from the store after a change to the source list, using the same fallback
 * for the active id as the initial state in SettingsPage.
 */
private fun reloadSources(
    store: AccountStore,
    states: SnapshotStateMap<String, SourceTestState>,
    sources: androidx.compose.runtime.MutableState<List<IPTVSource>>,
    activeSourceId: androidx.compose.runtime.MutableState<String?>,
) {
    sources.value = store.loadSources()
    activeSourceId.value = store.loadActiveSourceId() ?: sources.value.firstOrNull()?.id
    // Every test result is dropped, including those of sources that still exist, so all rows go
    // back to showing their host.
    states.clear()
}

/**
 * Holds what the settings page needs and renders it through Content, turning the page's callbacks
 * into changes to the shared modal state. The update check opens the update modal, and the add and
 * edit actions open either the source editor or the Pro prompt.
 */
class SettingsPageSlot(
    private val appState: TvState,
    private val viewModel: MainViewModel,
    private val scope: CoroutineScope,
    private val sync: SyncCoordinator,
    private val env: TvEnvironment,
    private val modal: MutableState<MainModal?>,
) {
    @Composable
    fun Content() {
        SettingsPage(
            appState = appState,
            viewModel = viewModel,
            scope = scope,
            onCheckUpdates = { modal.value = MainModal.Update },
            onEditSource = { source: IPTVSource? ->
                // Adding a further source without Pro opens the Pro prompt instead of the editor
                modal.value =
                    if (source == null && !sync.isPro && env.accountStore.loadSources().size >= 1) {
                        MainModal.Pro(ProReason.Sources)
                    } else {
                        MainModal.SourceEditor(source)
                    }
            },
        )
    }
}
