package com.sylavia.presentation

import com.sylavia.core.sync.LibraryTable

// Adds the item's (content_id, profile_id) pair to the cloud library when favoriting, or
// removes it when unfavoriting. The last-synced snapshot is updated only after the cloud call.
private suspend inline fun SyncCoordinator.pushFavorite(
    userId: String,
    isFavorite: Boolean,
    contentId: String,
    profileId: String
) {
    if (isFavorite) cloud.upsertId(LibraryTable.Favorites, contentId, userId, profileId)
    else cloud.deleteId(LibraryTable.Favorites, contentId, userId, profileId)
    // This runs only if the cloud call above returns normally. If it throws, the last-synced
    // favorite ids stay unchanged.
    val snap = cacheManager.loadLastSyncedFavoriteIds(profileId)
    cacheManager.saveLastSyncedFavoriteIds(
        if (isFavorite) snap + contentId else snap - contentId,
        profileId
    )
}
