package com.sylavia.presentation

// Hands [block] to the coordinator as a fire-and-forget network action.
internal suspend inline fun SyncCoordinator.authAction(crossinline block: suspend () -> Unit) =
    launchWhenAuthenticatedOnline { block() }
