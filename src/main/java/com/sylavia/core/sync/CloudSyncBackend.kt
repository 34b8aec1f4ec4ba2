package com.sylavia.core.sync

import com.sylavia.core.model.IPTVSource
import com.sylavia.core.model.ProSubscription
import com.sylavia.core.model.Profile
import com.sylavia.core.model.SyncedDevice
import com.sylavia.core.model.WatchProgress

import kotlinx.coroutines.flow.Flow

/**
 * Backend operations for the cloud sync tables. Implementations speak domain
 * models (Profile, IPTVSource) plus raw content ids for the library tables.
 */
interface CloudSyncBackend {
    suspend fun fetchProfiles(userId: String): List<Profile>
    suspend fun upsertProfiles(profiles: List<Profile>, userId: String)
    suspend fun deleteProfileCascade(id: String, userId: String)

    suspend fun fetchSources(userId: String): List<IPTVSource>
    suspend fun upsertSources(sources: List<IPTVSource>, userId: String)
    suspend fun deleteSource(id: String, userId: String)

    /**
     * Watch progress and the library tables are scoped by profile as well as user; profiles,
     * sources and devices only by user.
     */
    suspend fun fetchWatchProgress(userId: String, profileId: String): List<WatchProgress>
    suspend fun upsertWatchProgress(items: List<WatchProgress>, userId: String, profileId: String)
    suspend fun deleteWatchProgress(id: String, userId: String, profileId: String)

    /**
     * Returned as a Set, so a content id appears at most once per table and profile.
     */
    suspend fun fetchIds(table: LibraryTable, userId: String, profileId: String): Set<String>
    suspend fun upsertId(table: LibraryTable, contentId: String, userId: String, profileId: String)
    suspend fun deleteId(table: LibraryTable, contentId: String, userId: String, profileId: String)

    suspend fun fetchDevices(userId: String): List<SyncedDevice>

    /**
     * The return type is nullable, unlike the list fetches.
     */
    suspend fun fetchDevice(id: String, userId: String): SyncedDevice?

    suspend fun upsertDevice(device: SyncedDevice, userId: String)

    suspend fun deleteDevice(id: String, userId: String)

    suspend fun revokeDevice(id: String, userId: String)

    suspend fun clearDeviceRevocation(id: String, userId: String)

    /**
     * The account-wide Pro subscription, or null. Defaults to null so
     * backends that don't cover this report no subscription.
     */
    suspend fun fetchSubscription(userId: String): ProSubscription? = null

    /**
     * Emits on changes to the given table's rows for [userId].
     */
    fun changes(table: RealtimeTable, userId: String): Flow<Unit>
}
