package com.sylavia.presentation

import com.sylavia.core.sync.AuthSession
import kotlinx.coroutines.flow.FlowCollector

private class SessionCollector(private val coordinator: SyncCoordinator) :
    FlowCollector<AuthSession?> {
    override suspend fun emit(session: AuthSession?) {
        val wasSignedIn = coordinator.session != null
        coordinator.session = session
        // Setup runs only on the signed-out to signed-in change; later non-null sessions just
        // replace the stored one.
        if (session != null && !wasSignedIn) {
            // The offline snapshot is taken before any account data is applied.
            coordinator.captureOfflineSnapshotBeforeCloudAuth()
            coordinator.useAccountProfiles()
            coordinator.adoptAccountLanguage()
            coordinator.loadSubscription()
            coordinator.performFullSync()
            coordinator.startDeviceSession()
        } else if (session == null && wasSignedIn) {
            coordinator.onSignedOut()
        }
    }
}
