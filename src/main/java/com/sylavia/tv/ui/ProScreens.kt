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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.sylavia.core.model.isTrialEligible
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingPlan
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSSecondaryButton
import com.sylavia.designsystem.components.DSModalCloseButton
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.ProCheckoutController
import com.sylavia.presentation.ProCheckoutFailure
import com.sylavia.presentation.ProPricing
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings

import io.ktor.client.HttpClient

import kotlinx.coroutines.delay

/**
 * There is no else branch, so every new ProReason needs a string here before it compiles.
 */
private fun reasonText(reason: ProReason, strings: Strings): String = when (reason) {
    ProReason.Favorites -> strings.proReasonFavorites
    ProReason.WatchLater -> strings.proReasonWatchLater
    ProReason.Sources -> strings.proReasonSources
    ProReason.Profiles -> strings.proReasonProfiles
}

/**
 * The Pro sheet. Backed by [ProCheckoutController]: the user picks a plan
 * and starts checkout, then waits for payment with a re-open fallback.
 *
 * A user with an active Stripe plan gets the change-plan path instead of
 * the upgrade pitch.
 */
@Composable
fun ProUpgradeCard(
    coordinator: SyncCoordinator,
    client: HttpClient,
    reason: ProReason?,
    onSignIn: () -> Unit,
    onClose: () -> Unit,
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // The controller is remembered with no keys. It keeps the coordinator and client from the
    // first composition even if later calls pass different ones.
    val controller = remember {
        ProCheckoutController(coordinator, BillingClient(client), scope)
    }
    // Stripe-sourced active plan, if any: only such a user gets the
    // change-plan path.
    val currentPlan = remember {
        // Both checks must pass. A plan string other than "monthly" or "yearly" gives null, and
        // that user sees the upgrade pitch. The value is remembered with no keys, so a
        // subscription change while the sheet is open is not picked up.
        if (coordinator.isPro() && coordinator.subscription?.source == "stripe") {
            when (coordinator.subscription?.plan) {
                "monthly" -> BillingPlan.Monthly
                "yearly" -> BillingPlan.Yearly
                else -> null
            }
        } else {
            null
        }
    }
    // A change-plan user starts on Lifetime.
    var plan by remember {
        // A subscriber starts on Lifetime, so changePlanMode is false until they pick Monthly or
        // Yearly. Everyone else starts on Yearly.
        mutableStateOf(if (currentPlan == null) BillingPlan.Yearly else BillingPlan.Lifetime)
    }
    // This is true only for a Stripe monthly or yearly subscriber who has picked a recurring plan.
    // Picking Lifetime sends even that subscriber through the normal checkout path.
    val changePlanMode = currentPlan != null && plan != BillingPlan.Lifetime
    // Portal hand-off state.
    var portalBusy by remember { mutableStateOf(false) }
    var portalFailed by remember { mutableStateOf(false) }
    // This is recomputed on every composition, unlike currentPlan, so trial copy follows
    // subscription changes while the sheet is open.
    val trialEligible = isTrialEligible(coordinator.subscription)
    val lang = coordinator.interfaceLanguage()
    // This cancels the controller when the card leaves composition, so checkout work in scope does
    // not outlive the sheet.
    DisposableEffect(controller) {
        onDispose { controller.cancel() }
    }
    // Auto-close shortly after payment is confirmed.
    LaunchedEffect(controller.phase) {
        if (controller.phase == ProCheckoutController.Phase.Paid) {
            delay(1500)
            onClose()
        }
    }

    val shape = RoundedCornerShape(DSRadius.modal)
    Column(
        modifier = Modifier
            .width(440.dp)
            .clip(shape)
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, shape)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Title row with close affordance.
        Row(verticalAlignment = Alignment.CenterVertically) {
            DSText(
                text = if (currentPlan != null) {
                    strings.subscriptionChangePlan
                } else {
                    strings.proUpgradeTitle
                },
                style = DSFont.sectionTitle,
                modifier = Modifier.weight(1f),
            )
            DSModalCloseButton(onClose)
        }

        // Benefits & reason — upgrade flow only.
        if (currentPlan == null) {
            // With no reason, the sheet goes straight to the generic subtitle.
            reason?.let {
                DSText(
                    text = reasonText(it, strings),
                    style = DSFont.body,
                    color = DSColor.textSecondary,
                )
            }
            DSText(
                text = strings.proUpgradeSubtitle,
                style = DSFont.footnote,
                color = DSColor.textTertiary,
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf(
                    strings.proBenefitSync,
                    strings.proBenefitProgress,
                    strings.proBenefitLists,
                    strings.proBenefitSources,
                    strings.proBenefitProfiles,
                ).forEach { benefit ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DSIcon(ZoltIcons.checkmarkCircleFill, 14.dp, DSColor.accentStart)
                        DSText(text = benefit, style = DSFont.body)
                    }
                }
            }
        }

        // Plan cards.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cards appear in BillingPlan declaration order. Reordering the enum reorders the
            // sheet.
            BillingPlan.entries.forEach { p ->
                PlanCard(
                    plan = p,
                    selected = plan == p,
                    isCurrentPlan = p == currentPlan,
                    isTrialEligible = trialEligible,
                    lang = lang,
                    strings = strings,
                    onSelect = remember(p) { { plan = p } },
                )
            }
        }

        // Payment status / action area.
        if (coordinator.session == null) {
            // With no session, only the sign-in prompt shows, and checkout failure and phase are
            // not displayed.
            DSText(
                text = strings.proNeedsAccount,
                style = DSFont.footnote,
                color = DSColor.textTertiary,
            )
            DSSecondaryButton(strings.signInWithZoltAccount, onSignIn)
        } else {
            // A failure message is shown above whichever phase is active, including Idle, so the
            // user can retry with the cause still visible.
            controller.failure?.let { failure ->
                DSText(
                    text = checkoutMessage(failure, strings),
                    style = DSFont.footnote,
                    color = DSColor.errorText,
                )
            }
            when (controller.phase) {
                ProCheckoutController.Phase.Idle -> {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // This notice shows only when a recurring subscriber selects Lifetime,
                        // which is the one case where a subscriber leaves change-plan mode.
                        if (currentPlan != null && plan == BillingPlan.Lifetime) {
                            DSText(
                                text = strings.proLifetimeUpgradeNotice,
                                style = DSFont.footnote,
                                color = DSColor.textSecondary,
                            )
                        }
                        // This flag is set only through the callback passed to onCheckout. Nothing
                        // else in this card clears it.
                        if (portalFailed) {
                            DSText(
                                text = strings.subscriptionPortalFailed,
                                style = DSFont.footnote,
                                color = DSColor.errorText,
                            )
                        }
                        TvButton(
                            onClick = remember(changePlanMode, controller, scope, onClose) {
                                {
                                    onCheckout(
                                        changePlanMode, controller, scope, plan,
                                        onClose, { portalBusy = it }, { portalFailed = it },
                                    )
                                }
                            },
                            isBusy = portalBusy,
                            enabled = !portalBusy,
                        ) {
                            if (portalBusy) {
                                DSSpinner(size = 20.dp)
                            } else {
                                // The label is chosen in this order: any current plan, then
                                // Lifetime, then trial eligibility, then plain subscribe. A
                                // subscriber therefore sees the change-plan label even with
                                // Lifetime selected.
                                DSText(
                                    text = if (currentPlan != null) {
                                        strings.subscriptionChangePlan
                                    } else if (plan == BillingPlan.Lifetime) {
                                        strings.proBuy
                                    } else if (trialEligible) {
                                        strings.proStartTrial
                                    } else {
                                        strings.proSubscribe
                                    },
                                    style = DSFont.bodySemibold,
                                    color = DSColor.textPrimary,
                                    maxLines = 1,
                                )
                            }
                        }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            DSText(
                                text = if (plan == BillingPlan.Lifetime) {
                                    strings.proOneTimeNotice
                                } else {
                                    strings.proRenewalNotice
                                },
                                style = DSFont.footnote,
                                color = DSColor.textTertiary,
                                textAlign = TextAlign.Center,
                            )
                            val termsInteraction = rememberDSInteraction()
                            // The terms link follows the interface language, using the same lang
                            // that is passed to the plan cards.
                            DSText(
                                text = strings.proTermsAccept,
                                style = DSFont.footnote.copy(
                                    textDecoration = TextDecoration.Underline,
                                ),
                                color = DSColor.textTertiary,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.dsClickable(
                                    interactionSource = termsInteraction.source,
                                    onClick = { openExternalUrl(ProPricing.termsUrl(lang)) },
                                ),
                            )
                        }
                    }
                }
                // Checkout is being opened: a busy, disabled button.
                ProCheckoutController.Phase.Opening -> {
                    // The click is a no-op and the button is disabled, so repeated presses cannot
                    // start a second checkout while one is opening.
                    TvButton(onClick = {}, isBusy = true, enabled = false) {
                        DSSpinner(size = 20.dp)
                    }
                }
                ProCheckoutController.Phase.Waiting -> {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            DSSpinner(size = 16.dp)
                            DSText(
                                text = strings.proWaitingForPayment,
                                style = DSFont.footnote,
                                color = DSColor.textSecondary,
                            )
                        }
                        // The re-open link appears only once the controller has a URL to return
                        // to.
                        controller.reopenUrl?.let { url ->
                            val reopenInteraction = rememberDSInteraction()
                            DSText(
                                text = strings.proReopenPayment,
                                style = DSFont.footnote,
                                color = DSColor.textSecondary,
                                modifier = Modifier.dsClickable(
                                    interactionSource = reopenInteraction.source,
                                    onClick = remember(url) { { openExternalUrl(url) } },
                                ),
                            )
                        }
                    }
                }
                ProCheckoutController.Phase.Paid -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        DSIcon(ZoltIcons.checkmarkCircleFill, 16.dp, DSColor.accentStart)
                        DSText(
                            text = strings.proPaymentSuccess,
                            style = DSFont.bodyMedium,
                        )
                    }
                }
            }

        }
    }
}

/** One selectable plan card. */
@Composable
private fun PlanCard(
    plan: BillingPlan,
    selected: Boolean,
    isCurrentPlan: Boolean,
    isTrialEligible: Boolean,
    lang: String,
    strings: Strings,
    onSelect: () -> Unit,
) {
    val tint = if (selected) DSColor.accentStart else DSColor.textSecondary
    val shape = RoundedCornerShape(DSRadius.field)
    val interaction = rememberDSInteraction()
    // Selection drives the fill, the border colour and a 2 dp border. Focus alone also gives a 2
    // dp border and scales the card by 3%, so the focused card is visible on a TV remote even when
    // it is not selected.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .scale(if (interaction.focused) 1.03f else 1f)
            .background(
                if (selected) DSColor.accentStart.copy(alpha = 0.10f) else Color.Transparent,
                shape,
            )
            .border(
                if (selected || interaction.focused) 2.dp else 1.dp,
                if (selected) DSColor.accentStart else DSColor.borderSubtle,
                shape,
            )
            .dsClickable(interaction = interaction, onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        DSIcon(
            if (selected) ZoltIcons.checkmarkCircleFill else ZoltIcons.circle,
            18.dp,
            tint,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DSText(ProPricing.title(plan, strings), style = DSFont.headline)
                if (plan == BillingPlan.Lifetime) {
                    DSText(
                        text = strings.proBestValue,
                        style = DSFont.captionMedium,
                        color = DSColor.bGlow,
                        modifier = Modifier
                            .clip(RoundedCornerShape(DSRadius.chip))
                            .background(DSColor.accentStart.copy(alpha = 0.15f))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            }
            // The subtitle gets trial eligibility so it can describe a trial for the plan. The
            // card itself makes no trial decision.
            DSText(ProPricing.subtitle(plan, lang, isTrialEligible), style = DSFont.footnote)
        }
        val price = ProPricing.price(plan)
        // Only Monthly gets the per-month suffix. For example, a price of "4.99" renders as "4.99"
        // followed by strings.perMonthSuffix, while Yearly and Lifetime show the bare price.
        DSText(
            text = if (plan == BillingPlan.Monthly) "$price${strings.perMonthSuffix}" else price,
            style = DSFont.body,
            color = DSColor.textSecondary,
        )
        if (isCurrentPlan) {
            // This can return null for a language, in which case only the current-plan badge is
            // shown.
            val zoltÄr = CheckoutCopy.zoltÄrOrDaten(lang)
            if (zoltÄr != null) {
                DSText(
                    text = zoltÄr,
                    style = DSFont.footnote,
                    color = DSColor.textTertiary,
                )
            }
            DSText(
                text = strings.subscriptionCurrentPlan,
                style = DSFont.captionMedium,
                color = DSColor.accentStart,
            )
        }
    }
}

/** Maps a terminal checkout failure to a localized card message. */
private fun checkoutMessage(failure: ProCheckoutFailure, strings: Strings): String =
    when (failure) {
        // Missing-configuration cases share one message, and the three transport failures share
        // another. Timeout stays separate from ConnectTimeout and ReadTimeout. The when has no
        // else, so a new failure kind will not compile until it is mapped.
        ProCheckoutFailure.NoCheckoutUrl,
        ProCheckoutFailure.NoCompletionToken -> strings.proCheckoutNotConfigured
        ProCheckoutFailure.NetworkError,
        ProCheckoutFailure.ConnectTimeout,
        ProCheckoutFailure.ReadTimeout -> strings.proCheckoutNetworkError
        ProCheckoutFailure.InvalidResponse -> strings.proCheckoutInvalidResponse
        ProCheckoutFailure.Timeout -> strings.proCheckoutTimeout
    }
