package com.sylavia.tv.ui

import androidx.compose.runtime.MutableState
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingPortalFlow
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.Strings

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
	// Fixed to the Cancel flow. Each lambda only stores what openPortal reports, so callers
	// observe progress and errors through these states.
	openPortal(
		BillingPortalFlow.Cancel,
		sync,
		billing,
		{ portalAction.value = it },
		{ portalError.value = it },
		strings,
	)
}
