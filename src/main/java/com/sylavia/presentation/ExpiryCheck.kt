package com.sylavia.presentation

import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Waits until the expiry moment plus EXPIRY_GRACE, then re-checks the subscription.
 */
private class ExpiryCheck(
    private val wait: Duration,
    private val coordinator: SyncCoordinator
) {
    suspend fun run() {
        delay(wait + EXPIRY_GRACE)
        coordinator.expiryTick++
        coordinator.refreshSubscription()
    }
}
