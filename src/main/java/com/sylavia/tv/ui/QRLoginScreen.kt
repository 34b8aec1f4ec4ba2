/*
 * Renders a TV sign-in panel whose body is chosen from the current phase of a QRLoginController.
 * Depending on the phase it shows a spinner, the code image with a role-specific hint, a
 * Deny/Allow choice, a success status or a retry prompt. The card creates one controller, starts
 * it for the given role, and cancels it when the card leaves the composition. Phase changes drive
 * both what is drawn and the delayed auto-close, so a new phase needs a branch in the when block
 * and, if it counts as success, in the close check.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sylavia.core.sync.QRLoginClient
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSModalCloseButton
import com.sylavia.designsystem.components.DSSecondaryButton
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.QRLoginController
import com.sylavia.presentation.QRLoginFailure
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import io.ktor.client.HttpClient
import kotlinx.coroutines.delay

// QR sign-in kill switch.
internal const val QR_SIGN_IN_ENABLED = false

/**
 * "Scan to sign in" on TV. Shows the QR code for the chosen [role], runs the Deny/Allow confirm step
 * and reports the outcome. The flow itself lives in [QRLoginController].
 */
@Composable
fun QRLoginCard(
    coordinator: SyncCoordinator,
    client: HttpClient,
    role: QRLoginRole,
    onClose: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The remember call has no keys, so the controller is built once for this card. Later changes
    // to coordinator or client are ignored until the card is recomposed from scratch. The
    // controller gets the composition's scope, so its coroutines end when the card does.
    val controller = remember { QRLoginController(coordinator, QRLoginClient(client), scope) }
    // Because the controller never changes, this runs once. cancel is called when the card leaves
    // the composition, including a close during a pending request.
    DisposableEffect(controller) { onDispose { controller.cancel() } }

    // Load the code as soon as the panel is opened for this role.
    LaunchedEffect(role) { controller.showCode(role) }

    // A successful approve/join closes the panel after a short delay.
    val phase = controller.phase
    // Keyed on phase, so each change restarts the effect and cancels any pending delay. If
    // SignedIn arrives at 0 ms, onClose fires at 1200 ms. If the phase moves on before then, the
    // close is dropped.
    LaunchedEffect(phase) {
        // Only the two success phases close the card. Denied, Expired and Failed leave it open so
        // the user can ask for a new code.
        if (controller.phase == QRLoginController.Phase.SignedIn || controller.phase == QRLoginController.Phase.Approved) {
            delay(1_200)
            onClose()
        }
    }

    // The same shape is passed to clip and border so the outline follows the clipped corners.
    val shape = RoundedCornerShape(DSRadius.modal)
    Column(
        modifier = Modifier
            .width(420.dp)
            .clip(shape)
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, shape)
            .padding(36.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the spare width, which pushes the close button to the
            // right edge.
            DSText(strings.qrTitle, style = DSFont.bodySemibold, modifier = Modifier.weight(1f))
            DSModalCloseButton(onClick = onClose)
        }

        // The is-checks smart-cast phase so each branch can read its url, peer or failure.
        when (phase) {
            QRLoginController.Phase.Idle, QRLoginController.Phase.Starting ->
                Status(strings.qrSigningIn, loading = true)
            is QRLoginController.Phase.ShowingCode -> {
                // The bitmap is rebuilt only when the url changes, not on every recomposition.
                val bmp = remember(phase.url) { qrBitmap(phase.url) }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Padding is applied after the white background, so the image is inset 10dp
                    // inside the 220dp white square. This gives the code a light margin against
                    // the dark panel.
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        modifier = Modifier
                            .size(220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(10.dp),
                    )
                    DSText(
                        if (role == QRLoginRole.Approver) strings.qrShowHintApprover
                        else strings.qrShowHintRequester,
                        style = DSFont.footnote,
                        color = DSColor.textTertiary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            is QRLoginController.Phase.Confirming -> {
                // The label falls back to "Zolt" when there is no peer or the peer has no label.
                val label = phase.peer?.label ?: "Zolt"
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    DSText(strings.qrConfirmTitle(label), style = DSFont.bodyMedium)
                    DSText(
                        strings.qrConfirmMessage,
                        style = DSFont.footnote,
                        color = DSColor.textTertiary,
                    )
                    // Equal weights split the row evenly between Deny and Allow.
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        DSSecondaryButton(strings.qrDeny, { controller.confirm(false) }, modifier = Modifier.weight(1f))
                        TvButton(strings.qrAllow, { controller.confirm(true) }, modifier = Modifier.weight(1f))
                    }
                }
            }
            // This shows the same message as Idle/Starting, so the user sees no change of text
            // between loading and signing in.
            QRLoginController.Phase.SigningIn ->
                Status(strings.qrSigningIn, loading = true)
            QRLoginController.Phase.WaitingForApproval ->
                Status(strings.qrWaitingForApproval, loading = true)
            QRLoginController.Phase.Approved ->
                Status(strings.qrApprovedMessage, loading = false)
            QRLoginController.Phase.SignedIn ->
                Status(strings.qrSignedInMessage, loading = false)
            // Each failure branch retries with showCode(role), which restarts the flow for the
            // same role and draws a fresh code.
            QRLoginController.Phase.Denied ->
                Retry(strings.qrDeniedMessage, strings) { controller.showCode(role) }
            QRLoginController.Phase.Expired ->
                Retry(strings.qrExpiredMessage, strings) { controller.showCode(role) }
            is QRLoginController.Phase.Failed ->
                Retry(qrFailureMessage(phase.failure, strings), strings) { controller.showCode(role) }
        }
    }
}

/**
 * Status is centred in a column of at least 160dp, so switching between status and retry views
 * keeps the card height steady. When loading is true it shows a spinner, otherwise a check icon.
 */
@Composable
private fun Status(message: String, loading: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) DSSpinner(size = 24.dp) else DSIcon(ZoltIcons.checkmarkCircleFill, color = DSColor.accentStart, size = 22f)
        DSText(message, style = DSFont.footnote, color = DSColor.textSecondary, textAlign = TextAlign.Center)
    }
}

/**
 * Retry uses the same 160dp minimum height as Status and a non-primary button that calls back into
 * the card's retry lambda.
 */
@Composable
private fun Retry(message: String, strings: Strings, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DSText(message, style = DSFont.footnote, color = DSColor.textSecondary, textAlign = TextAlign.Center)
        TvButton(strings.qrNewCode, onClick = onRetry, primary = false)
    }
}

/**
 * Maps each failure kind to its localized text. Because this when is an expression with no else,
 * adding a QRLoginFailure value makes this function fail to compile until it is mapped here.
 */
private fun qrFailureMessage(failure: QRLoginFailure, strings: Strings): String = when (failure) {
    QRLoginFailure.Network -> strings.qrFailureNetwork
    QRLoginFailure.NotZoltCode -> strings.qrFailureNotZolt
    QRLoginFailure.MustSignIn -> strings.qrFailureMustSignIn
    QRLoginFailure.SessionUnavailable -> strings.qrFailureSession
    QRLoginFailure.AlreadySignedIn -> strings.qrFailureAlreadySignedIn
    QRLoginFailure.InvalidCode -> strings.qrFailureInvalid
    QRLoginFailure.Server -> strings.qrFailureServer
}
