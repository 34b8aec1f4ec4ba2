package com.sylavia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.ProSubscription
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingException
import com.sylavia.core.sync.BillingPlan
import com.sylavia.core.sync.BillingPortalFlow
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.components.DSText
import com.sylavia.presentation.ProPricing
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.Strings
import kotlinx.coroutines.delay

@Composable
private fun Labeled(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        DSText(label, style = DSFont.footnote, color = DSColor.textTertiary)
        DSText(value, style = DSFont.bodyMedium)
    }
}

private fun subscriptionType(
    subscription: ProSubscription?,
    isPro: Boolean,
    strings: Strings,
): String {
    if (!isPro || subscription == null) return strings.subscriptionTypeClassic
    val plan =
        when (subscription.plan) {
            "monthly" -> strings.proPlanMonthly
            "yearly" -> strings.proPlanYearly
            "lifetime" -> strings.proPlanLifetime
            "gift" -> strings.proPlanGift
            else -> return strings.proTitle
        }
    return strings.subscriptionTypePro(plan)
}

private fun subscriptionPeriod(
    subscription: ProSubscription?,
    isPro: Boolean,
    strings: Strings,
    language: String,
): String? {
    if (!isPro || subscription == null) return null
    // Without an expiry date no period line is shown, whatever the status.
    val endDate = subscription.expiresAt?.let { formatShortDate(it, strings.languageCode) } ?: return null
    return when {
        subscription.status == "trialing" -> strings.subscriptionTrialUntil(endDate)
        subscription.status == "canceled" -> strings.subscriptionAccessUntil(endDate)
        else -> {
            val plan =
                when (subscription.plan) {
                    "monthly" -> BillingPlan.Monthly
                    "yearly" -> BillingPlan.Yearly
                    else -> null
                }
            // Lifetime, gift and unrecognised plans have no renewal price, so only the access end
            // date is shown.
            if (plan != null) {
                strings.subscriptionRenewal(endDate, ProPricing.formatted(plan, language))
            } else {
                strings.subscriptionAccessUntil(endDate)
            }
        }
    }
}

/**
 * The portal is offered only for Stripe-sourced monthly or yearly plans.
 */
private fun canManage(subscription: ProSubscription?, isPro: Boolean): Boolean =
    isPro && subscription != null && subscription.source == "stripe" &&
        (subscription.plan == "monthly" || subscription.plan == "yearly")

private suspend fun openPortal(
    flow: BillingPortalFlow,
    sync: SyncCoordinator,
    billing: BillingClient,
    setAction: (BillingPortalFlow?) -> Unit,
    setError: (String?) -> Unit,
    strings: Strings,
) {
    setError(null)
    setAction(flow)
    try {
        val token =
            sync.currentAccessToken()
                ?: return setError(strings.subscriptionPortalFailed)
        openExternalUrl(billing.createPortal(flow, sync.interfaceLanguage(), token))
        // Clears the busy state once the browser is open, so the control is usable again while
        // polling continues.
        setAction(null)
        // Reload the subscription for a while so changes made in the browser show up.
        repeat(40) {
            // 40 reloads spaced 3 s apart keep checking for about two minutes after the portal
            // opens.
            delay(3_000L)
            sync.reloadSubscription()
        }
    } catch (_: BillingException) {
        setError(strings.subscriptionPortalFailed)
    } finally {
        // Also runs after the missing-token return and after exceptions not caught here, so the
        // action never stays set.
        setAction(null)
    }
}
