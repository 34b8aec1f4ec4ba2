package com.sylavia.presentation

import kotlinx.coroutines.flow.FlowCollector

private class SubscriptionLoadCollector(
    private val coordinator: SyncCoordinator
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Always passes true, unlike the sign-in load, which uses the default argument.
        coordinator.loadSubscription(true)
    }
}
