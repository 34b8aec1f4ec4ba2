package com.sylavia.presentation

import kotlinx.coroutines.flow.FlowCollector

private class DeviceSessionCollector(
    private val coordinator: SyncCoordinator,
    private val userId: String
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val remoteDevice = coordinator
            .runCatchingFetchDevice(coordinator.cloud, coordinator.device.id, userId)
        // A null remote device counts as not revoked, so devices are just refreshed.
        if (remoteDevice?.isRevoked == true) {
            coordinator.handleRemoteRevocation(userId)
        } else {
            coordinator.refreshDevices()
        }
    }
}
