/*
 * Renders the TV update flow from an ApkUpdater's state. It offers a modal card that leads from an
 * offered version through download progress to install, and a settings section for manual checks.
 * Both composables read updater.state when composed and branch on its ApkUpdateState subtype.
 * Their buttons call download, install or checkNow on the updater, so what is shown follows
 * whatever state the updater reports next. Only the card's "Later" path writes to the updater
 * directly, through dismissedVersion; the scope parameters are accepted but never used.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sylavia.android.platform.update.ApkUpdateState
import com.sylavia.android.platform.update.ApkUpdater
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSSettingsCard
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.i18n.LocalStrings
import kotlinx.coroutines.CoroutineScope

/** Version carried by states that offer an update, otherwise null. */
fun ApkUpdateState.offeredVersion(): String? = when (this) {
    is ApkUpdateState.Available -> version
    is ApkUpdateState.Downloading -> version
    is ApkUpdateState.Ready -> version
    is ApkUpdateState.NeedsPermission -> version
    else -> null
}

/** Prompt card: available → download bar → install action, or an error. */
@Composable
fun UpdateCard(
    updater: ApkUpdater,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    onClose: () -> Unit,
) {
    val s = LocalStrings.current
    val state = updater.state
    // Null for every state that carries no version. In those states dismiss records nothing, and
    // the texts below receive an empty string through orEmpty.
    val avail = state.offeredVersion()
    val shape = RoundedCornerShape(DSRadius.modal)
    // "Later" remembers the offered version as dismissed before closing.
    val dismiss: () -> Unit = { avail?.let { updater.dismissedVersion = it }; onClose() }
    Column(
        modifier = Modifier
            .width(480.dp)
            .clip(shape)
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, shape)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The else branch renders the download prompt for Available and also for any state not
        // matched above, such as Idle, Checking or UpToDate, where avail is null.
        when (state) {
            is ApkUpdateState.Downloading -> {
                DSText(s.updateDownloading(state.version), style = DSFont.bodySemibold)
                DSGradientProgressBar(
                    progress = state.progress,
                    modifier = Modifier.fillMaxWidth(),
                    height = 6.dp,
                )
                // Progress is read as a fraction, so 0.427 becomes 42.7 and toInt truncates it to
                // 42 %.
                DSText("${(state.progress * 100).toInt()} %", style = DSFont.mono, color = DSColor.textQuaternary)
                // During a download, "Later" only records the dismissal and closes the card; it
                // calls nothing on the updater to stop the download.
                TvButton(s.later, dismiss)
            }
            is ApkUpdateState.Ready, is ApkUpdateState.NeedsPermission -> {
                DSText(s.updateReadyTitle, style = DSFont.bodySemibold)
                // Both states offer the same install action. NeedsPermission swaps the version
                // text for an explanation of the install permission.
                DSText(
                    if (state is ApkUpdateState.NeedsPermission) s.updateInstallPermission
                    else s.updateReadyTvText(avail.orEmpty()),
                    style = DSFont.body,
                    color = DSColor.textSecondary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TvButton(s.installUpdate, { updater.install() }, Modifier.weight(1f))
                    TvButton(s.later, dismiss, Modifier.weight(1f))
                }
            }
            is ApkUpdateState.Failed -> {
                DSText(s.updateCheckFailed, style = DSFont.body, color = DSColor.textSecondary)
                // Closes through onClose rather than dismiss, so a failure never marks any version
                // as dismissed.
                TvButton(s.ok, onClose)
            }
            else -> {
                DSText(s.updateAvailableTitle, style = DSFont.bodySemibold)
                DSText(s.updateAvailableText(avail.orEmpty()), style = DSFont.body, color = DSColor.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TvButton(s.downloadUpdate, { updater.download() }, Modifier.weight(1f))
                    TvButton(s.later, dismiss, Modifier.weight(1f))
                }
            }
        }
    }
}

/** Settings section: version + manual check with status. */
@Composable
fun UpdatesSettingsCard(
    updater: ApkUpdater,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    onOpenUpdate: () -> Unit,
) {
    // Returns before emitting anything, so on unsupported devices the whole section is absent
    // rather than shown empty.
    if (!updater.isSupported) return
    val s = LocalStrings.current
    DSSettingsCard(title = s.updatesTitle, subtitle = s.updatesText) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            DSText(s.appVersion(updater.currentVersion), style = DSFont.bodyMedium)
            val state = updater.state
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Used as an expression without an else, so this when must cover every
                // ApkUpdateState subtype. A new subtype fails to compile here, whereas the card's
                // else branch would absorb it silently.
                val statusText = when (state) {
                    ApkUpdateState.Checking -> s.updateChecking
                    ApkUpdateState.UpToDate -> s.updateUpToDate
                    ApkUpdateState.Failed -> s.updateCheckFailed
                    is ApkUpdateState.Available -> s.updateAvailableText(state.version)
                    is ApkUpdateState.Downloading -> s.updateDownloading(state.version) +
                        " — " + "${(state.progress * 100).toInt()} %"
                    is ApkUpdateState.Ready -> s.updateReadyTvText(state.version)
                    is ApkUpdateState.NeedsPermission -> s.updateInstallPermission
                    // Idle leaves the status line blank while the check button is still offered.
                    ApkUpdateState.Idle -> ""
                }
                DSText(statusText, style = DSFont.footnote, color = DSColor.textTertiary, modifier = Modifier.weight(1f))
                // No button appears while Downloading. Every other state without an offer shows
                // the check button, which stays disabled while Checking so it cannot be pressed
                // again until that check settles.
                when (state) {
                    is ApkUpdateState.Available, is ApkUpdateState.Ready, is ApkUpdateState.NeedsPermission -> {
                        // Starts the download or the install, then calls onOpenUpdate so the
                        // caller can bring up the card that shows progress or the install prompt.
                        TvButton(
                            if (state is ApkUpdateState.Available) s.downloadUpdate else s.installUpdate,
                            { if (state is ApkUpdateState.Available) updater.download() else updater.install(); onOpenUpdate() },
                            Modifier,
                            false,
                        )
                    }
                    is ApkUpdateState.Downloading -> Unit
                    else -> TvButton(
                        s.checkForUpdates,
                        { updater.checkNow() },
                        Modifier,
                        false,
                        enabled = state != ApkUpdateState.Checking,
                    )
                }
            }
        }
    }
}
