package com.sylavia.tv.ui

import androidx.compose.runtime.MutableState
import com.sylavia.core.sync.BillingException
import com.sylavia.core.sync.BillingPlan
import com.sylavia.core.sync.BillingPortalFlow
import com.sylavia.presentation.ProCheckoutController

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
	portalBusy.value = true
	// Cleared first, so an earlier failure doesn't linger during a retry.
	portalFailed.value = false
	try {
		val url = checkout.openPortal(BillingPortalFlow.Update, selected.value)
		openExternalUrl(url)
		// Runs only when nothing above threw, so a failure keeps the card open.
		onClose()
	} catch (e: BillingException) {
		portalFailed.value = true
	} finally {
		// This also runs on cancellation and on non-billing exceptions, which still propagate.
		portalBusy.value = false
	}
}
