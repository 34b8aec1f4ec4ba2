package com.sylavia.presentation

import kotlinx.coroutines.flow.FlowCollector

private class ProfilesPullCollector(
    private val coordinator: SyncCoordinator,
    private val userId: String
) : FlowCollector<Unit> {
    /**
     * Every emission triggers a pull; the emitted Unit carries no data.
     */
    override suspend fun emit(value: Unit) {
        coordinator.pullProfilesFromCloud(userId)
    }
}
