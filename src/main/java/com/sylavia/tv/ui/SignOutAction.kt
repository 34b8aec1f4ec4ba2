package com.sylavia.tv.ui

import com.sylavia.presentation.SyncCoordinator

class SignOutAction(private val sync: SyncCoordinator) {
    /**
     * Must be called from a coroutine; delegates to the sync coordinator.
     */
    suspend fun run() {
        sync.signOut()
    }
}
