package com.sylavia.presentation

import kotlinx.coroutines.launch

// Launches a per-user sync block on the coordinator's scope. Returns immediately.
internal suspend fun SyncCoordinator.launchForUser(
    userId: String,
    block: suspend (uid: String) -> Unit
) = launch {
    // The launched job captures userId, so block always receives the id this call was given.
    authAction { block(userId) }
}
