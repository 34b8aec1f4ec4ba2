package com.sylavia.presentation

import com.sylavia.core.model.Profile
import com.sylavia.core.sync.SyncMerge

// Merges local and remote profiles by id using updatedAt, pushes the result to the cloud,
// applies it locally and records the synced ids.
private suspend inline fun SyncCoordinator.mergeProfiles(
    local: List<Profile>,
    remote: List<Profile>,
    userId: String
) {
    val merged = SyncMerge.mergeById(local, remote, { it.id }, { it.updatedAt })
    // The cloud push precedes the local apply. If it throws, local profiles and the synced-id
    // record stay unchanged.
    cloud.upsertProfiles(merged, userId)
    profiles.applyMerged(merged)
    profiles.saveLastSyncedProfileIds(merged.map { it.id }.toSet())
}
