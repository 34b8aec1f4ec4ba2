/*
 * Maps the cloud sync interface onto Supabase tables, converting between app models and the
 * Remote* row types in both directions. Every query filters on user_id and every written row
 * carries it; library and progress rows are also keyed by profile_id. Writes mostly use upsert, so
 * pushing the same key again overwrites the row, and empty batches return before any request is
 * made. changes() wraps a Realtime channel as a flow of Unit ticks that tell callers to refetch,
 * and it removes the channel when collection stops.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.IPTVSource
import com.sylavia.core.model.ProSubscription
import com.sylavia.core.model.Profile
import com.sylavia.core.model.SyncedDevice
import com.sylavia.core.model.WatchProgress

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Cloud sync backend on top of Supabase (PostgREST tables and Realtime channels). */
class SupabaseCloudSyncBackend(private val client: SupabaseClient) : CloudSyncBackend {

    // iptv_sources

    override suspend fun fetchSources(userId: String): List<IPTVSource> =
        client.from("iptv_sources").select { filter { eq("user_id", userId) } }
            .decodeList<RemoteIPTVSource>().mapNotNull { it.toSource() }

    /**
     * Returning early on an empty list means callers can push empty batches without sending a
     * request.
     */
    override suspend fun upsertSources(sources: List<IPTVSource>, userId: String) {
        if (sources.isEmpty()) return
        // A plain upsert replaces any row with the same key with the local version.
        client.from("iptv_sources").upsert(sources.map { RemoteIPTVSource.from(it, userId) })
    }

    /**
     * Both filters must match, so a row owned by another user is never touched; if nothing
     * matches, nothing is deleted.
     */
    override suspend fun deleteSource(id: String, userId: String) {
        client.from("iptv_sources").delete { filter { eq("user_id", userId); eq("id", id) } }
    }

    // profiles

    override suspend fun fetchProfiles(userId: String): List<Profile> =
        client.from("profiles").select { filter { eq("user_id", userId) } }
            .decodeList<RemoteProfile>().map { it.toProfile() }

    override suspend fun upsertProfiles(profiles: List<Profile>, userId: String) {
        if (profiles.isEmpty()) return
        client.from("profiles").upsert(
            profiles.map { RemoteProfile(it.id, userId, it.name, it.isChild, it.updatedAt) },
        )
    }

    /**
     * Each table is cleared in its own request with no transaction, so if one call throws, the
     * exception propagates and the later deletes, including the profile row, do not run.
     */
    override suspend fun deleteProfileCascade(id: String, userId: String) {
        // First the profile's rows in the dependent tables, then the profile itself
        for (table in listOf("favorites", "watch_later", "watch_progress")) {
            client.from(table).delete {
                filter { eq("user_id", userId); eq("profile_id", id) }
            }
        }
        client.from("profiles").delete {
            filter { eq("user_id", userId); eq("id", id) }
        }
    }

    // favorites / watch_later (the identical content_id table)

    override suspend fun fetchIds(table: LibraryTable, userId: String, profileId: String): Set<String> =
        client.from(table.tableName).select {
            // Filtering on profile_id keeps each profile's list separate: the same content id
            // saved under two profiles appears only in each profile's own set.
            filter { eq("user_id", userId); eq("profile_id", profileId) }
        }.decodeList<RemoteContentId>().mapTo(mutableSetOf()) { it.contentId }

    override suspend fun upsertId(table: LibraryTable, contentId: String, userId: String, profileId: String) {
        // ignoreDuplicates → if already exists, don't touch
        client.from(table.tableName).upsert(
            listOf(RemoteLibraryRow(userId, profileId, contentId)),
        ) { ignoreDuplicates = true }
    }

    /**
     * Removes the single row named by all three columns; an id that is not present is a no-op.
     */
    override suspend fun deleteId(table: LibraryTable, contentId: String, userId: String, profileId: String) {
        client.from(table.tableName).delete {
            filter { eq("user_id", userId); eq("profile_id", profileId); eq("content_id", contentId) }
        }
    }

    // watch_progress

    override suspend fun fetchWatchProgress(userId: String, profileId: String): List<WatchProgress> =
        client.from("watch_progress").select {
            filter { eq("user_id", userId); eq("profile_id", profileId) }
        }.decodeList<RemoteWatchProgress>().map { it.toProgress() }

    /**
     * userId and profileId come from the arguments, not from the items, so every item in the batch
     * is stored under the given profile.
     */
    override suspend fun upsertWatchProgress(items: List<WatchProgress>, userId: String, profileId: String) {
        if (items.isEmpty()) return
        client.from("watch_progress").upsert(
            items.map {
                // Model fields map one-to-one, apart from the posterURL/streamURL spelling, which
                // becomes posterUrl/streamUrl.
                RemoteWatchProgress(
                    id = it.id,
                    userId = userId,
                    profileId = profileId,
                    title = it.title,
                    posterUrl = it.posterURL,
                    streamUrl = it.streamURL,
                    positionSeconds = it.positionSeconds,
                    durationSeconds = it.durationSeconds,
                    resumable = it.resumable,
                    seriesId = it.seriesId,
                    seriesTitle = it.seriesTitle,
                    updatedAt = it.updatedAt,
                    season = it.season,
                    episodeNumber = it.episodeNumber,
                )
            },
        )
    }

    override suspend fun deleteWatchProgress(id: String, userId: String, profileId: String) {
        client.from("watch_progress").delete {
            filter { eq("user_id", userId); eq("profile_id", profileId); eq("id", id) }
        }
    }

    // devices

    override suspend fun upsertDevice(device: SyncedDevice, userId: String) {
        // The whole row is written, revokedAt included, so upserting a device whose revokedAt is
        // null also clears an earlier revocation.
        client.from("devices").upsert(
            listOf(
                RemoteDevice(
                    device.id, userId, device.name, device.platform,
                    device.lastActiveAt, device.createdAt, device.revokedAt,
                ),
            ),
        )
    }

    override suspend fun fetchDevices(userId: String): List<SyncedDevice> =
        client.from("devices").select {
            // exact with null becomes an IS NULL test, so only unrevoked devices are returned.
            filter { eq("user_id", userId); exact("revoked_at", null) }
            // Sorting puts the most recently active device first.
            order("last_active_at", order = Order.DESCENDING)
        }.decodeList<RemoteDevice>().map { it.toDevice() }

    /**
     * Unlike fetchDevices, this lookup has no revoked_at filter, so a revoked device is still
     * returned and callers can inspect its revokedAt; if there is no row, the result is null.
     */
    override suspend fun fetchDevice(id: String, userId: String): SyncedDevice? =
        client.from("devices").select {
            filter { eq("user_id", userId); eq("id", id) }
            limit(1)
        }.decodeList<RemoteDevice>().firstOrNull()?.toDevice()

    override suspend fun revokeDevice(id: String, userId: String) {
        // Marks the device as revoked; fetchDevices then leaves it out
        client.from("devices").update(
            buildJsonObject { put("revoked_at", Clock.System.now().toString()) },
        ) {
            // The timestamp is the client clock rendered as an ISO-8601 string by
            // Instant.toString().
            filter { eq("user_id", userId); eq("id", id) }
        }
    }

    /**
     * Writing JsonNull stores SQL NULL, which undoes revokeDevice and puts the device back in
     * fetchDevices results.
     */
    override suspend fun clearDeviceRevocation(id: String, userId: String) {
        client.from("devices").update(
            JsonObject(mapOf("revoked_at" to JsonNull)),
        ) {
            filter { eq("user_id", userId); eq("id", id) }
        }
    }

    /**
     * Unlike revokeDevice, this removes the row entirely, so fetchDevice returns null afterwards.
     */
    override suspend fun deleteDevice(id: String, userId: String) {
        client.from("devices").delete {
            filter { eq("user_id", userId); eq("id", id) }
        }
    }

    // subscriptions (the client only reads)

    override suspend fun fetchSubscription(userId: String): ProSubscription? =
        client.from("subscriptions").select {
            filter { eq("user_id", userId) }
            // If the user has no subscription row, the result is null.
            limit(1)
        }.decodeList<RemoteSubscription>().firstOrNull()?.toSubscription()

    // realtime — emits Unit on every change of the user's rows in the table

    override fun changes(table: RealtimeTable, userId: String): Flow<Unit> = callbackFlow {
        // The name is built from the table and the lowercased user id, so user "AbC" gets
        // "<tableName>-abc" for both "AbC" and "abc".
        val channel = client.channel("${table.tableName}-${userId.lowercase()}")
        // only rows of this user; the filter value is the lowercased user id
        // Started undispatched: the change binding must be on the channel before subscribe() joins it.
        val job = launch(start = CoroutineStart.UNDISPATCHED) {
            // PostgresAction matches inserts, updates and deletes alike in the public schema.
            channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                this.table = table.tableName
                filter("user_id", FilterOperator.EQ, userId.lowercase())
            }.collect { trySend(Unit) }
        }
        // Subscribing joins the channel with the binding made above; events reach this flow only
        // through its collector.
        channel.subscribe()
        // awaitClose runs once the collector cancels or the flow is closed, which is the only
        // point where the channel is torn down.
        awaitClose {
            // Cancelling the job stops collection of the change flow before the channel is
            // removed.
            job.cancel()
            // removeChannel suspends, and the producer scope is already closing, so it is launched
            // on a fresh scope; runCatching swallows any failure so teardown never throws.
            CoroutineScope(Dispatchers.Default).launch {
                runCatching { client.realtime.removeChannel(channel) }
            }
        }
    }
}
