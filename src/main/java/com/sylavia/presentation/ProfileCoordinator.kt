/*
 * Keeps a Compose-observable profile list and active profile in step with ProfileStore, which
 * stays the source of truth. Methods that change profiles write through the store, then call
 * refreshFromDisk to reload both properties. createProfile, updateProfile and deleteProfile notify
 * syncHooks only after that reload.
 */
package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.ProfileStore
import com.sylavia.core.model.Profile

class ProfileCoordinator(
    private val profileStore: ProfileStore,
    private val cacheManager: CacheManager,
    private val syncHooks: ProfileSyncHooks = ProfileSyncHooks.None,
    private val newId: () -> String,
) {
    /**
     * Set only through refreshFromDisk; mutableStateOf makes Compose readers recompose when it
     * changes.
     */
    var profiles by mutableStateOf<List<Profile>>(emptyList())
        private set

    var activeProfile by mutableStateOf<Profile?>(null)
        private set

    /**
     * Loads at construction, so both properties reflect the store before any other call.
     */
    init {
        refreshFromDisk()
    }

    fun refreshFromDisk() {
        profiles = profileStore.loadProfiles()
        activeProfile = profileStore.loadActiveProfile()
    }

    fun createProfile(name: String, isChild: Boolean): Profile {
        val profile = profileStore.upsertProfile(
            newId(),
            name,
            isChild,
            false,
        )
        // The reload runs before the hook, so observers already see the new profile if pushProfile
        // throws.
        refreshFromDisk()
        syncHooks.pushProfile(profile)
        return profile
    }

    fun updateProfile(profile: Profile) {
        val updated = profileStore.upsertProfile(
            profile.id,
            profile.name,
            profile.isChild,
            false,
        )
        refreshFromDisk()
        // Pushes the store's returned copy, not the caller's argument.
        syncHooks.pushProfile(updated)
    }

    fun deleteProfile(id: String) {
        // The last remaining profile is never deleted.
        if (profiles.size <= 1) return
        // The guard reads the list from the last refresh, not the store; with one profile loaded,
        // nothing is removed and no hook fires.
        profileStore.removeProfile(id)
        cacheManager.clearProfileLibraryData(id)
        // Drops the deleted id from the saved last-synced set.
        profileStore.saveLastSyncedProfileIds(
            profileStore.loadLastSyncedProfileIds() - id,
        )
        refreshFromDisk()
        syncHooks.deleteProfile(id)
    }

    fun switchTo(profileId: String) {
        profileStore.setActiveProfileId(profileId)
        refreshFromDisk()
    }

    /**
     * Replaces the whole stored list, then reloads; no sync hooks fire here.
     */
    fun applyMerged(merged: List<Profile>) {
        profileStore.replaceProfiles(merged)
        refreshFromDisk()
    }

    fun captureOfflineSnapshot() {
        profileStore.saveOfflineSnapshot()
    }

    fun restoreOfflineProfilesAfterSignOut() {
        profileStore.restoreOfflineSnapshotOrCreateDefault()
        refreshFromDisk()
    }

    fun loadLastSyncedProfileIds(): Set<String> = profileStore.loadLastSyncedProfileIds()

    fun saveLastSyncedProfileIds(ids: Set<String>) {
        profileStore.saveLastSyncedProfileIds(ids)
    }

    fun resetCloudSyncBaselines() {
        profileStore.resetLastSyncedProfileIds()
    }
}
