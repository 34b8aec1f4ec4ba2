package com.sylavia.presentation

// Resolves profiles for [userId] and returns the outcome.
internal suspend inline fun SyncCoordinator.profilesOk(userId: String): Boolean = resolveProfiles(userId)
