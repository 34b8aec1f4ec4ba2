/*
 * Renders the TV Pro upsell and subscription-management UI: a modal that picks a plan and either
 * starts a browser checkout through ProCheckoutController or, for a monthly or yearly subscriber
 * whose source is "stripe", opens the billing portal's update flow; a sidebar teaser card; a
 * list-full notice; an account accessory row; and a subscription details section. ProUpgradeCard
 * drives its action area from controller.phase and controller.failure, while onCheckout routes the
 * main button to runProPortalUpdate or startPlanCheckout. SubscriptionDetails builds its rows from
 * the coordinator's subscription through subscriptionType, subscriptionPeriod and canManage. Its
 * cancel link runs openPortal, which marks the running flow in shared state, opens the returned
 * URL and then reloads the subscription for two minutes. In-app store purchase is stubbed to
 * report that nothing was bought.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.sylavia.core.model.ProSubscription
import com.sylavia.core.model.isTrialEligible
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingException
import com.sylavia.core.sync.BillingPlan
import com.sylavia.core.sync.BillingPortalFlow
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSGradient
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSModalCloseButton
import com.sylavia.designsystem.components.DSProBadge
import com.sylavia.designsystem.components.DSSecondaryButton
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.LibraryList
import com.sylavia.presentation.ProCheckoutController
import com.sylavia.presentation.ProCheckoutFailure
import com.sylavia.presentation.ProPricing
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import io.ktor.client.HttpClient
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

/**
 * Exhaustive over ProReason, so adding a reason fails compilation here until it gets its own
 * string.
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
    // The controller is remembered without keys, so each card instance keeps a single controller
    // for its lifetime. It runs on the card's composition scope, so its coroutines end when the
    // card leaves composition.
    val controller = remember {
        ProCheckoutController(coordinator, BillingClient(client), scope)
    }
    // Stripe-sourced active plan, if any: only such a user gets the
    // change-plan path.
    val currentPlan = remember {
        // Evaluated once per card instance because remember has no keys: a subscription change
        // while the card stays open does not switch it between upgrade and change-plan modes. A
        // lifetime or gift plan, or any non-"stripe" source, yields null and gets the upgrade
        // pitch.
        if (coordinator.isPro && coordinator.subscription?.source == "stripe") {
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
        mutableStateOf(if (currentPlan == null) BillingPlan.Yearly else BillingPlan.Lifetime)
    }
    // Example: a monthly subscriber who picks Yearly is in change-plan mode and goes through the
    // portal. Picking Lifetime turns the mode off, so the same user goes to a regular checkout.
    val changePlanMode = currentPlan != null && plan != BillingPlan.Lifetime
    // Portal hand-off state.
    var portalBusy by remember { mutableStateOf(false) }
    var portalFailed by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, unlike currentPlan, so it follows the latest subscription
    // value.
    val trialEligible = isTrialEligible(coordinator.subscription)
    val lang = coordinator.interfaceLanguage()
    // Leaving composition cancels any checkout still in progress, which stops the controller from
    // waiting for a payment nobody will see.
    DisposableEffect(controller) {
        onDispose { controller.cancel() }
    }
    // Auto-close shortly after payment is confirmed.
    LaunchedEffect(controller.phase) {
        // The effect restarts on every phase change. If the phase leaves Paid within the 1500 ms
        // delay, this run is cancelled and onClose is not called.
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
            // The title follows currentPlan rather than changePlanMode, so a subscriber who
            // selects Lifetime still sees the change-plan title.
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
            // The reason line appears only when the card was opened for a specific limit.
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
            // Cards appear in BillingPlan.entries order. The onClick lambda is remembered per plan
            // so each card keeps a stable callback across recompositions.
            BillingPlan.entries.forEach { p ->
                PlanCard(
                    plan = p,
                    selected = plan == p,
                    isCurrent = p == currentPlan,
                    isTrial = trialEligible,
                    languageCode = lang,
                    strings = strings,
                    onClick = remember(p) { { plan = p } },
                )
            }
        }

        // Payment status / action area.
        if (coordinator.session == null) {
            // Checkout needs an account, so without a session the action area is replaced by a
            // sign-in prompt and the controller is never reached.
            DSText(
                text = strings.proNeedsAccount,
                style = DSFont.footnote,
                color = DSColor.textTertiary,
            )
            DSSecondaryButton(strings.signInWithZoltAccount, onSignIn)
        } else {
            // A failure message sits above whichever phase UI follows, so it stays visible after
            // the controller returns to Idle.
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
                        // Shown only to an existing subscriber who has picked Lifetime, which is
                        // the one case that leaves change-plan mode.
                        if (currentPlan != null && plan == BillingPlan.Lifetime) {
                            DSText(
                                text = strings.proLifetimeUpgradeNotice,
                                style = DSFont.footnote,
                                color = DSColor.textSecondary,
                            )
                        }
                        // Set by a failed portal update and cleared again when the next update
                        // attempt starts.
                        if (portalFailed) {
                            DSText(
                                text = strings.subscriptionPortalFailed,
                                style = DSFont.footnote,
                                color = DSColor.errorText,
                            )
                        }
                        // The remembered lambda reads plan through its state delegate when it is
                        // clicked, so plan does not need to be a key. changePlanMode is a plain
                        // value, so it is a key.
                        TvButton(
                            onClick = remember(changePlanMode, controller, scope, onClose) {
                                {
                                    onCheckout(
                                        changePlanMode, controller, scope, plan,
                                        onClose, { portalBusy = it }, { portalFailed = it },
                                    )
                                }
                            },
                            loading = portalBusy,
                            enabled = !portalBusy,
                        ) {
                            if (portalBusy) {
                                DSSpinner(size = 20.dp)
                            } else {
                                // The label is chosen by priority: an existing subscriber always
                                // gets the change-plan label, then Lifetime gets buy, then a
                                // trial-eligible user gets start-trial, and anyone else gets
                                // subscribe.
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
                            // Lifetime gets the one-time notice; monthly and yearly get the
                            // renewal notice.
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
                            // The terms link opens the language-specific terms page in the
                            // external browser.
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
                ProCheckoutController.Phase.Starting -> {
                    // The onClick is a no-op and the button is disabled, so a second checkout
                    // cannot start while one is opening.
                    TvButton(onClick = {}, loading = true, enabled = false) {
                        DSSpinner(size = 20.dp)
                    }
                }
                ProCheckoutController.Phase.WaitingForPayment -> {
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
                        // The re-open link appears only once the controller has a checkout URL to
                        // return to, for example after the browser tab was closed.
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
                        // This state lasts about 1.5 s, after which the LaunchedEffect above
                        // closes the card.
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

/**
 * These are thin accessors over MutableState, used by startPlanCheckout to read and write the plan
 * and its progress flags.
 */
private fun selectedPlanOf(state: MutableState<BillingPlan>) =
    state.value

private fun isCheckoutInProgress(state: MutableState<Boolean>) =
    state.value

private fun setCheckoutInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLastPurchaseProcessed(state: MutableState<Boolean>) =
    state.value

private fun setLastPurchaseProcessed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSelectedPlan(state: MutableState<BillingPlan>, plan: BillingPlan) {
    state.value = plan
}

private fun selectPlan(plan: BillingPlan, state: MutableState<BillingPlan>) {
    setSelectedPlan(state, plan)
}

/**
 * Without in-app purchase, the selected plan goes to controller.start, which opens the checkout
 * page in the browser, and neither state flag nor onPurchased is touched.
 */
private fun startPlanCheckout(
    inAppPurchase: Boolean,
    controller: ProCheckoutController,
    scope: CoroutineScope,
    selectedPlan: MutableState<BillingPlan>,
    onPurchased: () -> Unit,
    checkoutInProgress: MutableState<Boolean>,
    lastPurchaseProcessed: MutableState<Boolean>
) {
    if (!inAppPurchase) {
        // The call returns at once and the controller's phase takes over the UI. The URL opener is
        // the shared object that calls openExternalUrl.
        controller.start(selectedPlanOf(selectedPlan), ProUpgradeCardOpenUrl)
        return
    }
    scope.launch {
        // Both flags are reset before the purchase is awaited, so an earlier success does not
        // carry over into this attempt.
        checkoutInProgress.value = true
        lastPurchaseProcessed.value = false
        val result = controller.launchPlanPurchase(selectedPlanOf(selectedPlan))
        // The progress flag is cleared whatever the result; only a true result marks the purchase
        // processed and calls onPurchased.
        setCheckoutInProgress(checkoutInProgress, false)
        if (result) {
            setLastPurchaseProcessed(lastPurchaseProcessed, true)
            onPurchased()
        }
    }
}

/**
 * The main button: a Stripe subscriber changing plan goes through the billing portal; everyone
 * else starts a web checkout (TV has no in-app purchase).
 */
private fun onCheckout(
    changePlanMode: Boolean,
    controller: ProCheckoutController,
    scope: CoroutineScope,
    plan: BillingPlan,
    onClose: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setFailed: (Boolean) -> Unit,
) {
    // The plan is wrapped in a new state at click time, so later selection changes do not affect
    // this request.
    val selected = mutableStateOf(plan)
    if (changePlanMode) {
        // The portal update runs in its own coroutine on the card's scope. The busy and failed
        // setters come from the card, which lets its button show a spinner and an error.
        scope.launch { runProPortalUpdate(controller, onClose, StateSlot(false, setBusy), StateSlot(false, setFailed), selected) }
    } else {
        // Passes false for in-app purchase, so this always takes the browser checkout path;
        // onClose is passed as onPurchased, and the two fresh flags are not read by the card.
        startPlanCheckout(false, controller, scope, selected, onClose, mutableStateOf(false), mutableStateOf(false))
    }
}

/** Store billing is absent on TV: the in-app purchase path answers "not purchased". */
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
private suspend fun ProCheckoutController.launchPlanPurchase(plan: BillingPlan): Boolean = false

/**
 * A compact teaser card that invites the user to upgrade. The whole card is one click target that
 * calls onUpgrade.
 */
@Composable
fun SidebarProCard(onUpgrade: () -> Unit, modifier: Modifier = Modifier) {
    val strings = LocalStrings.current
    val interaction = rememberDSInteraction()
    // Background and border switch to the highlighted style while interaction.isHovering is true:
    // a white overlay at 0.08 alpha and a 2 dp accent border instead of 1 dp.
    val focused = interaction.isHovering
    val shape = RoundedCornerShape(DSRadius.card)
    val cardModifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
              if (focused) Color.White.copy(alpha = 0.08f) else DSColor.surfaceCard
            )
            .border(
              if (focused) 2.dp else 1.dp,
              if (focused) DSColor.accentStart else DSColor.borderSubtle,
              shape
            )
            .dsClickable(interaction.source, onClick = onUpgrade)
            .padding(16.dp)
    // The subtitle allows three lines; the title and call-to-action lines are limited to one.
    Column(modifier = cardModifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment =
                Alignment.CenterVertically) {
            DSIcon(ZoltIcons.Sparkle,
                    15.0f,
                    DSGradient.accent)
            DSText(
                    text = strings.proTitle,
                    font = DSFont.bodySemibold,
                    maxLines = 1)
        }
        DSText(
                text = strings.proUpgradeSubtitle,
                font = DSFont.footnote,
                color = DSColor.textSecondary,
                maxLines = 3)
        DSText(text = strings.proUpgrade,
                font = DSFont.bodySemibold,
                color = DSColor.accentStart,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp))
    }
}

/** 목록이 가득 차 새 항목을 못 넣을 때 띄우는 안내 모달. */
@Composable
fun ListFullCard(list: LibraryList, onClose: () -> Unit) {
    // A fixed 380 dp modal. Its only action closes it.
    val strings = LocalStrings.current
    Column(
      modifier =
        Modifier.width(380.dp)
            .clip(RoundedCornerShape(DSRadius.modal))
            .background(DSColor.surfaceSidebar)
            .border(1.dp, DSColor.borderSubtle, RoundedCornerShape(DSRadius.modal))
            .padding(28.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        DSText(strings.listFullTitle, font = DSFont.bodySemibold)
        // Any list other than Favorites gets the watch-later text.
        DSText(
                text =
                if (list == LibraryList.Favorites) strings.favoritesFull else strings.watchLaterFull,
                font = DSFont.body,
                color = DSColor.textSecondary,
        )
        TvButton(text = strings.ok, onClick = onClose)
    }
}

/**
 * Shows a Pro badge for Pro users and an upgrade button for everyone else, next to a subscription
 * refresh button.
 */
@Composable
fun ProAccountAccessory(sync: SyncCoordinator, onUpgrade: () -> Unit) {
    val strings = LocalStrings.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (sync.isPro) {
            DSProBadge()
        } else {
            // fillWidth = false keeps the button at its content width inside the row.
            TvButton(strings.proUpgrade, onUpgrade, fillWidth = false)
        }
        // Refresh is disabled while a subscription refresh is already running
        DSIconButton(
            onClick = { sync.refreshSubscription() },
            size = 30.dp,
            enabled = !sync.isRefreshingSubscription,
        ) {
            Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
        }
    }
}

/**
 * Formats with FormatStyle.SHORT for the given language tag, in the device's default time zone.
 * Near midnight, the shown day can therefore differ from the UTC day of the instant.
 */
private fun formatShortDate(instant: Instant, languageCode: String): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(languageCode))
        .format(instant.toJavaInstant().atZone(ZoneId.systemDefault()))

// One selectable plan row with its price and status text.
@Composable
private fun PlanCard(
    plan: BillingPlan,
    selected: Boolean,
    isCurrent: Boolean,
    isTrial: Boolean,
    languageCode: String,
    strings: Strings,
    onClick: () -> Unit,
) {
    // One row per plan. Selection raises the background alpha from 0.5 to 1 and thickens the
    // border from 1 dp to 1.5 dp. The user's current plan is dimmed to 0.55 and cannot be clicked.
    val shape = RoundedCornerShape(DSRadius.input)
    val planInteraction = rememberDSInteraction()
    val planName = when (plan) {
        BillingPlan.Monthly -> strings.proPlanMonthly
        BillingPlan.Yearly -> strings.proPlanYearly
        BillingPlan.Lifetime -> strings.proPlanLifetime
    }
    val planPaced = when (plan) {
        BillingPlan.Monthly -> strings.proPerMonth
        BillingPlan.Yearly -> strings.proPerYear
        BillingPlan.Lifetime -> strings.proOneTime
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DSColor.surfaceInput.copy(alpha = if (selected) 1f else 0.5f))
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) DSColor.textTertiary else DSColor.borderSubtle,
                shape = shape,
            )
            .alpha(if (isCurrent) 0.55f else 1f)
            .dsClickable(planInteraction.source, enabled = !isCurrent, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected card shows the check icon; an unselected card shows an empty 20 dp ring.
        if (selected) {
            DSIcon(ZoltIcons.checkmarkCircleFill, size = 16f, tint = DSColor.accentStart)
        } else {
            Box(Modifier.size(20.dp).border(1.5.dp, DSColor.textQuaternary, CircleShape))
        }

        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                DSText(planName, style = DSFont.bodyMedium)
                // Only Yearly gets the savings badge, using ProPricing.yearlySavingPercent.
                if (plan == BillingPlan.Yearly) {
                    DSText(
                        "−${ProPricing.yearlySavingPercent}%",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(DSGradient.accent)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = DSFont.caption2,
                        color = DSColor.accentForeground,
                    )
                }
            }
            when {
                // Only the first matching status line is shown: current plan first, then the
                // Lifetime one-time label, then the trial hint. A non-current monthly or yearly
                // card shows no status line when there is no trial.
                isCurrent -> DSText(strings.proCurrentPlan, style = DSFont.footnote, color = DSColor.textSecondary)
                plan == BillingPlan.Lifetime -> DSText(planPaced, style = DSFont.footnote, color = DSColor.textTertiary)
                isTrial -> DSText(strings.proTrialShort, style = DSFont.footnote, color = DSColor.accentStart)
            }
        }

        Column(horizontalAlignment = Alignment.End) {
            // On Yearly, the struck-through yearly-at-monthly-rate price sits above the actual
            // price to show the saving.
            if (plan == BillingPlan.Yearly) {
                DSText(
                    ProPricing.yearlyAtMonthlyRate(languageCode),
                    style = DSFont.footnote.copy(textDecoration = TextDecoration.LineThrough),
                    color = DSColor.textQuaternary,
                )
            }
            DSText(ProPricing.formatted(plan, languageCode), style = DSFont.sectionTitle)
            // Lifetime's one-time label is already shown on the left, so its price column has no
            // period line.
            if (plan != BillingPlan.Lifetime) {
                DSText(planPaced, style = DSFont.footnote, color = DSColor.textTertiary)
            }
        }
    }
}

/**
 * MustSignIn and Server share the generic checkout-failed message.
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
    // A single BillingClient per section instance, passed to the cancel flow.
    val webHandoff = remember { BillingClient(http) }

    // Billing portal flow in progress; the controls are disabled while it is set.
    val portalFlow = remember { mutableStateOf<BillingPortalFlow?>(null) }
    // Error message from the last portal attempt.
    val pageStatus = remember { mutableStateOf<String?>(null) }
    val sub = sync.subscription
    val interaction = rememberDSInteraction()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The type row is always shown, with the classic label when the user is not Pro.
        Labeled(strings.subscriptionTypeLabel, subscriptionType(sub, sync.isPro, strings))
        // The period row is shown only when there is a period to show.
        subscriptionPeriod(sub, sync.isPro, strings, sync.interfaceLanguage())
            ?.let { Labeled(strings.subscriptionPeriodLabel, it) }
        // Plan change and cancel are offered only for a Pro "stripe" subscription on a monthly or
        // yearly plan.
        if (canManage(sub, sync.isPro)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both this button and the cancel link are disabled while portalFlow is set, so
                // only one portal request runs at a time.
                TvButton(strings.subscriptionChangePlan, onClick = onChangePlan, primary = false, enabled = portalFlow.value == null)
                // Cancel stays hidden once the subscription is already canceled.
                if (sub?.status != "canceled") {
                    // A trialing subscription gets the cancel-trial wording; any other
                    // non-canceled status gets the plain cancel label.
                    val cancelLabel = if (sub?.status == "trialing") strings.subscriptionCancelTrial else strings.subscriptionCancel
                    DSText(
                        cancelLabel,
                        modifier = Modifier.dsClickable(interactionSource = interaction.source, enabled = portalFlow.value == null) {
                            // The cancel flow runs on the composition scope, so leaving this
                            // screen also stops its polling loop.
                            scope.launch {
                                runSubscriptionCancelFlow(sync, webHandoff, strings, portalFlow, pageStatus)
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
            // A non-null pageStatus holds the message from the last failed portal attempt.
            // openPortal clears it when the next attempt starts.
            DSText(
                it,
                style = DSFont.footnote,
                color = DSColor.errorText,
            )
        }
    }
}

@Composable
private fun Labeled(label: String, value: String) {
    // A small caption above a value, used for the type and period rows.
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
    // A Pro flag without subscription data, or no Pro flag at all, both show the classic label.
    if (!isPro || subscription == null) return strings.subscriptionTypeClassic
    // An unknown plan string returns the bare Pro title early, skipping the subscriptionTypePro
    // wrapper.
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
    // With no expiresAt there is no period row at all. The date uses strings.languageCode, while
    // the renewal price uses the language parameter.
    val endDate = subscription.expiresAt?.let { formatShortDate(it, strings.languageCode) } ?: return null
    // Status wins over plan. For example, a "yearly" plan with status "trialing" shows
    // trial-until, not renewal. An active "yearly" plan shows the renewal date with the yearly
    // price. An active "lifetime" plan that has an expiry shows access-until.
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
            if (plan != null) {
                strings.subscriptionRenewal(endDate, ProPricing.formatted(plan, language))
            } else {
                strings.subscriptionAccessUntil(endDate)
            }
        }
    }
}

/**
 * Lifetime, gift and non-"stripe" subscriptions are excluded, so their details have no change or
 * cancel controls.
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
    // Any previous error is cleared and the flow is marked running before the network call, which
    // disables the section's controls.
    setError(null)
    setAction(flow)
    try {
        // A missing token sets the error and returns. The finally block still clears the running
        // flow.
        val token =
            sync.currentAccessToken()
                ?: return setError(strings.subscriptionPortalFailed)
        openExternalUrl(billing.createPortal(flow, sync.interfaceLanguage(), token))
        // The flow is cleared as soon as the browser opens, so the controls are enabled again
        // during the polling below.
        setAction(null)
        // Reload the subscription for a while so changes made in the browser show up.
        repeat(40) {
            delay(3_000L)
            sync.reloadSubscription()
        }
    } catch (_: BillingException) {
        // Only BillingException becomes the portal-failed message. Other exceptions propagate, but
        // the finally block still clears the running flow.
        setError(strings.subscriptionPortalFailed)
    } finally {
        setAction(null)
    }
}

/**
 * A DisposableEffectResult that cancels the given checkout controller when it is disposed.
 */
class ProUpgradeCardDisposable(private val checkout: ProCheckoutController) : DisposableEffectResult {

	override fun dispose() {
		checkout.cancel()
	}
}

/**
 * A stateless function object that opens a URL with openExternalUrl; it is handed to
 * controller.start as the opener for the checkout page.
 */
internal object ProUpgradeCardOpenUrl : (String) -> Unit {

	override fun invoke(url: String) = openExternalUrl(url)
}

/**
 * Opens the billing portal with [BillingPortalFlow.Update] for the selected plan, opens the returned URL and
 * closes the card. A [BillingException] marks the portal as failed; the busy flag is cleared in every case.
 */
internal suspend fun runProPortalUpdate(
	checkout: ProCheckoutController,
	onClose: () -> Unit,
	portalBusy: MutableState<Boolean>,
	portalFailed: MutableState<Boolean>,
	selected: MutableState<BillingPlan>,
) {
	// The busy flag is set before the request, and the failed flag is reset so a retry hides the
	// earlier error.
	portalBusy.value = true
	portalFailed.value = false
	try {
		// The plan is read when the call runs. On success, the card closes right after the portal
		// page opens.
		val url = checkout.openPortal(BillingPortalFlow.Update, selected.value)
		openExternalUrl(url)
		onClose()
	} catch (e: BillingException) {
		portalFailed.value = true
	} finally {
		portalBusy.value = false
	}
}

/**
 * Opens the billing portal for cancellation, reporting the running portal action and any error through the
 * given states.
 */
internal suspend fun runSubscriptionCancelFlow(
	sync: SyncCoordinator,
	billing: BillingClient,
	strings: Strings,
	portalAction: MutableState<BillingPortalFlow?>,
	portalError: MutableState<String?>,
) {
	// Adapts the two MutableState holders into the setter callbacks that openPortal expects, using
	// the Cancel flow.
	openPortal(
		BillingPortalFlow.Cancel,
		sync,
		billing,
		{ portalAction.value = it },
		{ portalError.value = it },
		strings,
	)
}
