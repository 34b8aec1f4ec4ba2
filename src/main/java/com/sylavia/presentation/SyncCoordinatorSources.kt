package com.sylavia.presentation

// Syncs the sources of [userId].
internal suspend inline fun SyncCoordinator.sources(userId: String) = syncSources(userId)
