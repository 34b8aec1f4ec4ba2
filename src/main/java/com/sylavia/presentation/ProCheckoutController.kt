/*
 * Runs a Pro purchase: start checks for a session and access token, asks the billing client for a
 * checkout address, hands it to the caller's open callback, then polls the subscription until the
 * chosen plan is active. Progress and errors live in Compose state (phase, failure) for the UI to
 * observe. Each caught BillingException resets phase to Idle and maps to one failure value.
 * openPortal is separate and leaves phase and failure alone.
 */
package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingException
import com.sylavia.core.sync.BillingPlan
import com.sylavia.core.sync.BillingPortalFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

class ProCheckoutController(
    private val sync: SyncCoordinator,
    private val billing: BillingClient,
    private val scope: CoroutineScope,
) {
    enum class Phase { Idle, Starting, WaitingForPayment, Paid }

    var phase by mutableStateOf(Phase.Idle)
        private set
    var failure by mutableStateOf<ProCheckoutFailure?>(null)
        private set
    /** Set after a successful create; lets the UI reopen the address. */
    var reopenUrl: String? = null
        private set

    private var poll: Job? = null

    /** Full flow: create a checkout session → open [open] with the address → poll
     *  for Pro. Spawns on [scope]. */
    fun start(plan: BillingPlan, open: (String) -> Unit) {
        // Blocks repeat calls only while a checkout is being created; a call during
        // WaitingForPayment creates a new session, and beginPolling replaces the old poll.
        if (phase == Phase.Starting) return
        scope.launch {
            // Clears the last error so a retry starts with no message shown.
            failure = null
            if (sync.session == null) {
                phase = Phase.Idle
                failure = ProCheckoutFailure.MustSignIn
                return@launch
            }
            phase = Phase.Starting
            try {
                val token = sync.currentAccessToken()
                if (token == null) {
                    phase = Phase.Idle
                    failure = ProCheckoutFailure.MustSignIn
                    return@launch
                }
                val language = sync.interfaceLanguage()
                val url = billing.createCheckout(plan, language, token)
                reopenUrl = url
                phase = Phase.WaitingForPayment
                open(url)
                // Polling begins only after open returns, so the 15-minute window counts from that
                // point.
                beginPolling(plan)
            } catch (_: BillingException.AlreadyPro) {
                // Refreshes the local subscription before reporting, so the UI reflects the
                // server's Pro state.
                sync.reloadSubscription() // reconcile UI with server truth
                phase = Phase.Idle
                failure = ProCheckoutFailure.AlreadyPro
            } catch (_: BillingException.Network) {
                phase = Phase.Idle
                failure = ProCheckoutFailure.Network
            } catch (_: BillingException.Unauthorized) {
                phase = Phase.Idle
                failure = ProCheckoutFailure.MustSignIn
            } catch (_: BillingException) {
                phase = Phase.Idle
                failure = ProCheckoutFailure.Server
            }
        }
    }

    /** Creates a billing portal session for [flow].
     *  Returns the address to open. */
    suspend fun openPortal(flow: BillingPortalFlow, plan: BillingPlan? = null): String {
        // Errors propagate to the caller; nothing here sets failure.
        val token = sync.currentAccessToken() ?: throw BillingException.Unauthorized
        val language = sync.interfaceLanguage()
        return billing.createPortal(flow, language, token, plan)
    }

    /** After opening the address, reloads the subscription every 3s until Pro is
     *  active on [plan] or 15 minutes have passed. */
    private fun beginPolling(plan: BillingPlan) {
        // Only one poll loop may run; a new checkout supersedes the old one.
        poll?.cancel()
        val deadline = Clock.System.now() + 15.minutes
        poll =
            scope.launch {
                while (isActive && Clock.System.now() < deadline) {
                    // The delay comes first, so the first check is 3s after opening, giving about
                    // 300 checks within 15 minutes.
                    delay(3.seconds)
                    // Ends the loop once another start has moved phase away from
                    // WaitingForPayment.
                    if (phase != Phase.WaitingForPayment) return@launch
                    sync.reloadSubscription()
                    // Both conditions are needed: an active Pro subscription on a different plan
                    // keeps the loop polling.
                    if (sync.isPro && sync.subscription?.plan == plan.apiName) {
                        phase = Phase.Paid
                        return@launch
                    }
                }
            }
    }

    /**
     * Stops polling only; phase, failure and reopenUrl keep their values.
     */
    fun cancel() {
        poll?.cancel()
        poll = null
    }
}
