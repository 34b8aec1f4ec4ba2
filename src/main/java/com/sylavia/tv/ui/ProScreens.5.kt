package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingPortalFlow
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.ProCheckoutFailure
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch

/**
 * MustSignIn and Server share one generic message; the when has no else, so a new failure case
 * must be mapped here.
 */
private fun checkoutMessage(failure: ProCheckoutFailure, strings: Strings): String = when (failure) {
    ProCheckoutFailure.Network -> strings.proCheckoutNetwork
    ProCheckoutFailure.AlreadyPro -> strings.proAlreadyPro
    ProCheckoutFailure.MustSignIn, ProCheckoutFailure.Server -> strings.proCheckoutFailed
}

/** Subscription management section. */
@Composable
fun SubscriptionDetails(
    sync: SyncCoordinator,
    http: HttpClient,
    onChangePlan: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one BillingClient serves every recomposition and a later
    // different http instance is not picked up.
    val webHandoff = remember { BillingClient(http) }

    // Billing portal flow in progress; the controls are disabled while it is set.
    val portalFlow = remember { mutableStateOf<BillingPortalFlow?>(null) }
    // Error message from the last portal attempt.
    val pageStatus = remember { mutableStateOf<String?>(null) }
    val sub = sync.subscription
    val interaction = rememberDSInteraction()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Labeled(strings.subscriptionTypeLabel, subscriptionType(sub, sync.isPro, strings))
        // The period row is shown only when there is a period to show.
        subscriptionPeriod(sub, sync.isPro, strings, sync.interfaceLanguage())
            ?.let { Labeled(strings.subscriptionPeriodLabel, it) }
        if (canManage(sub, sync.isPro)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both this button and the cancel link are enabled only while no portal flow is
                // set, so a second flow cannot start over a running one.
                TvButton(strings.subscriptionChangePlan, onClick = onChangePlan, primary = false, enabled = portalFlow.value == null)
                // Cancel stays hidden once the subscription is already canceled.
                if (sub?.status != "canceled") {
                    // Only "trialing" gets the trial wording; any other status, or no
                    // subscription, uses the generic cancel label.
                    val cancelLabel = if (sub?.status == "trialing") strings.subscriptionCancelTrial else strings.subscriptionCancel
                    DSText(
                        cancelLabel,
                        modifier = Modifier.dsClickable(source = interaction.source, enabled = portalFlow.value == null) {
                            // This scope is tied to the composition, so leaving the screen cancels
                            // a pending portal request.
                            scope.launch {
                                startPlanPortal(sync, webHandoff, strings, portalFlow, pageStatus)
                            }
                        },
                        style = DSFont.footnote,
                        color = DSColor.textTertiary,
                    )
                }
            }
        }
        // Error message from the last portal attempt.
        pageStatus.value?.let {
            DSText(
                it,
                style = DSFont.footnote,
                color = DSColor.errorText,
            )
        }
    }
}
