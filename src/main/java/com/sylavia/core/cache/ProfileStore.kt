/*
 * Keeps a profile list and the active profile id in one JSON file, which load reads and save
 * rewrites whole on every change, so nothing is held in memory between calls. Each mutator reads
 * the current StoredProfiles, builds a new one and writes it back. A second file holds a copy:
 * saveOfflineSnapshot writes it, and restoreOfflineSnapshotOrCreateDefault copies it back into the
 * main file or creates a single "Local" profile when the copy is absent or empty. A third file
 * holds the ids last synced, stored as a sorted list.
 */
package com.sylavia.core.cache

import com.sylavia.core.model.Profile
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class ProfileStore(
    private val storage: FileStorage,
    private val clock: Clock = Clock.System,
    private val newId: () -> String,
) {
    fun loadProfiles(): List<Profile> = load().profiles

    fun loadActiveProfileId(): String? = load().activeProfileId

    fun loadActiveProfile(): Profile? {
        val current = load()
        // Falls back to the first profile when the active id is null or names no stored profile,
        // so the result is null only when the list is empty.
        return current.profiles.firstOrNull { it.id == current.activeProfileId } ?: current.profiles.firstOrNull()
    }

    fun upsertProfile(id: String, name: String, isChild: Boolean, makeActive: Boolean): Profile {
        val current = load()
        val now = clock.now()
        val profile = Profile(id = id, name = name, isChild = isChild, updatedAt = now)
        val profiles =
            if (current.profiles.any { it.id == id }) {
                current.profiles.map { existing -> if (existing.id == id) profile else existing }
            } else {
                current.profiles + profile
            }
        // The first profile ever stored becomes active even when makeActive is false.
        val activeProfileId = if (makeActive || current.activeProfileId == null) id else current.activeProfileId
        save(StoredProfiles(profiles, activeProfileId))
        return profile
    }

    fun setActiveProfileId(id: String) {
        val current = load()
        // An id not in the list is ignored, so this path never sets an active id that names no
        // profile.
        if (current.profiles.none { it.id == id }) return
        save(current.copy(activeProfileId = id))
    }

    fun removeProfile(id: String) {
        val current = load()
        // Removal never empties the store, and removing an absent id rewrites the same data.
        if (current.profiles.size <= 1) return
        val profiles = current.profiles.filterNot { it.id == id }
        val activeProfileId =
            if (current.activeProfileId == id) {
                // For example, with profiles [a, b, c] and a active, removing a makes b active.
                profiles.firstOrNull()?.id
            } else {
                current.activeProfileId
            }
        save(StoredProfiles(profiles, activeProfileId))
    }

    fun replaceProfiles(profiles: List<Profile>) {
        val current = load()
        val activeProfileId =
            if (current.activeProfileId != null && profiles.any { it.id == current.activeProfileId }) {
                current.activeProfileId
            } else {
                profiles.firstOrNull()?.id
            }
        save(StoredProfiles(profiles, activeProfileId))
    }

    fun saveOfflineSnapshot() {
        storage.writeJson(OFFLINE, StoredProfiles.serializer(), load())
    }

    fun restoreOfflineSnapshotOrCreateDefault(): Profile {
        // A snapshot with no profiles is treated like a missing one.
        val snapshot = storage.readJson(OFFLINE, StoredProfiles.serializer())?.takeIf { it.profiles.isNotEmpty() }
        if (snapshot != null) {
            // A stale active id is replaced by the first profile's id, so the lookup below always
            // finds a match.
            val activeId = snapshot.activeProfileId?.takeIf { id -> snapshot.profiles.any { it.id == id } }
                ?: snapshot.profiles.first().id
            save(snapshot.copy(activeProfileId = activeId))
            return snapshot.profiles.first { it.id == activeId }
        }
        val profile = Profile(id = newId(), name = "Local", isChild = false, updatedAt = clock.now())
        save(StoredProfiles(listOf(profile), profile.id))
        return profile
    }

    fun loadLastSyncedProfileIds(): Set<String> =
        storage.readJson(SYNCED, idList)?.toSet().orEmpty()

    fun saveLastSyncedProfileIds(ids: Set<String>) {
        // Sorting makes the written file independent of set iteration order.
        storage.writeJson(SYNCED, idList, ids.sorted())
    }

    fun resetLastSyncedProfileIds() {
        storage.delete(SYNCED)
    }

    private fun load(): StoredProfiles =
        storage.readJson(PROFILES, StoredProfiles.serializer()) ?: StoredProfiles()

    private fun save(stored: StoredProfiles) {
        storage.writeJson(PROFILES, StoredProfiles.serializer(), stored)
    }

    @Serializable
    private data class StoredProfiles(
        val profiles: List<Profile> = emptyList(),
        val activeProfileId: String? = null,
    )

    private companion object {
        const val PROFILES = "profiles.json"
        const val OFFLINE = "profiles_offline.json"
        const val SYNCED = "profiles_synced.json"
        val idList: KSerializer<List<String>> = ListSerializer(String.serializer())
    }
}
