package com.sylavia.presentation

import com.sylavia.core.sync.LibraryTable

// Adds the item's (content_id, profile_id) pair to the cloud library when queuing, or
// removes it when unqueuing.
private suspend inline fun SyncCoordinator.pushWatchLater(
    userId: String,
    isWatchLater: Boolean,
    contentId: String,
    profileId: String
) {
    if (isWatchLater) cloud.upsertId(LibraryTable.WatchLater, contentId, userId, profileId)
    else cloud.deleteId(LibraryTable.WatchLater, contentId, userId, profileId)
    // This runs only after the cloud call returns. A throw there leaves the last-synced
    // watch-later ids as they were.
    val snap = cacheManager.loadLastSyncedWatchLaterIds(profileId)
    cacheManager.saveLastSyncedWatchLaterIds(
        if (isWatchLater) snap + contentId else snap - contentId,
        profileId
    )
}
