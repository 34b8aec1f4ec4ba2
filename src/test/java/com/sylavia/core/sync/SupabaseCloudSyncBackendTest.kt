/*
 * Round-trips the app's synced data through SupabaseCloudSyncBackend on the stub. This covers
 * sources, profiles with cascade deletes, favourite and watch-later ids, watch progress, devices
 * with revocation, the read-only subscription row and realtime change signals. Each test instance
 * signs up its own user on its own client, and every call passes that user's id. A second account
 * checks that one user's rows stay hidden from another.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.IPTVSource
import com.sylavia.core.model.Profile
import com.sylavia.core.model.SyncedDevice
import com.sylavia.core.model.WatchProgress
import com.sylavia.stubs.Stubs
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SupabaseCloudSyncBackendTest {
    private val stubs = Stubs.start()
    private val client = stubSupabaseClient()
    private val cloud = SupabaseCloudSyncBackend(client)
    private val userId = signUpFresh(client).userId
    /**
     * Equality checks after a round trip compare this instant, milliseconds included.
     */
    private val at = Instant.parse("2025-03-01T10:15:30.250Z")

    @Test
    fun sourcesAndProfilesRoundTripPerUser() = runBlocking {
        val xtream = IPTVSource("s1", "Home", Account(AccountType.Xtream, "127.0.0.1", 8080, "viewer", "tv-pass"), at)
        val m3u = IPTVSource("s2", "List", Account(AccountType.M3U, m3uURL = "http://127.0.0.1/get.php"), at)
        // Upserting by id replaces the existing row: s2 is renamed and s1 is kept. The sort below
        // is there because the fetch order is not fixed.
        cloud.upsertSources(listOf(xtream, m3u), userId)
        cloud.upsertSources(listOf(m3u.copy(name = "Renamed")), userId)
        assertEquals(listOf(xtream, m3u.copy(name = "Renamed")), cloud.fetchSources(userId).sortedBy { it.id })
        cloud.deleteSource("s1", userId)
        assertEquals(listOf("s2"), cloud.fetchSources(userId).map { it.id })
        // Another account sees none of these rows, even when it asks for them.
        val other = stubSupabaseClient().also { signUpFresh(it) }
        // Asking with the first user's id still returns nothing.
        assertEquals(emptyList<IPTVSource>(), SupabaseCloudSyncBackend(other).fetchSources(userId))

        val kid = Profile("p2", "Kid", isChild = true, updatedAt = at)
        cloud.upsertProfiles(listOf(Profile("p1", "Me", false, at), kid), userId)
        // deleteProfileCascade also removes library rows stored under that profile.
        cloud.upsertId(LibraryTable.Favorites, "201", userId, "p2")
        cloud.deleteProfileCascade("p2", userId)
        assertEquals(listOf("p1"), cloud.fetchProfiles(userId).map { it.id })
        assertEquals(emptySet<String>(), cloud.fetchIds(LibraryTable.Favorites, userId, "p2"))
    }

    @Test
    fun libraryAndWatchProgress() = runBlocking {
        // Upserting the same id twice does not fail.
        repeat(2) { cloud.upsertId(LibraryTable.Favorites, "101", userId, "p1") }
        cloud.upsertId(LibraryTable.Favorites, "202", userId, "p1")
        cloud.upsertId(LibraryTable.WatchLater, "301", userId, "p1")
        // deleteId removes the id from the given table only.
        cloud.deleteId(LibraryTable.Favorites, "202", userId, "p1")
        assertEquals(setOf("101"), cloud.fetchIds(LibraryTable.Favorites, userId, "p1"))
        assertEquals(setOf("301"), cloud.fetchIds(LibraryTable.WatchLater, userId, "p1"))

        val progress = WatchProgress("201", "The Silent Harbor", null, "http://127.0.0.1/movie/a/b/201.mp4", 60.0, 6480.0, at, true)
        cloud.upsertWatchProgress(listOf(progress), userId, "p1")
        // The second upsert replaces the first entry rather than adding a row.
        cloud.upsertWatchProgress(listOf(progress.copy(positionSeconds = 900.5)), userId, "p1")
        assertEquals(listOf(progress.copy(positionSeconds = 900.5)), cloud.fetchWatchProgress(userId, "p1"))
        cloud.deleteWatchProgress("201", userId, "p1")
        assertEquals(emptyList<WatchProgress>(), cloud.fetchWatchProgress(userId, "p1"))
    }

    @Test
    fun devicesAreListedRevokedAndRemoved() = runBlocking {
        val tv = SyncedDevice("d1", "TV", "android", at, at)
        val phone = SyncedDevice("d2", "Phone", "ios", at.plus(1.minutes), at)
        cloud.upsertDevice(tv, userId)
        cloud.upsertDevice(phone, userId)
        // Devices are listed newest first by the first timestamp, which is one minute later for
        // d2.
        assertEquals(listOf("d2", "d1"), cloud.fetchDevices(userId).map { it.id })
        cloud.revokeDevice("d1", userId)
        // A revoked device drops out of the list.
        assertEquals(listOf("d2"), cloud.fetchDevices(userId).map { it.id })
        // fetchDevice still returns a revoked device, flagged as revoked.
        assertTrue(cloud.fetchDevice("d1", userId)!!.isRevoked)
        cloud.clearDeviceRevocation("d1", userId)
        // Clearing the revocation restores the device exactly as first stored.
        assertEquals(tv, cloud.fetchDevice("d1", userId))
        cloud.deleteDevice("d1", userId)
        assertNull(cloud.fetchDevice("d1", userId))
    }

    @Test
    fun subscriptionIsReadOnlyForClients() = runBlocking {
        assertNull(cloud.fetchSubscription(userId))
        val row = buildJsonObject { put("user_id", userId); put("plan", "lifetime"); put("status", "active"); put("source", "manual") }
        // A direct insert into subscriptions from the client is refused with RestException.
        assertThrows(RestException::class.java) { runBlocking { client.from("subscriptions").insert(row) } }
        assertNull(cloud.fetchSubscription(userId))
        // The row is written through the stub's test hook instead.
        stubs.supabase.writeSubscriptionForTest(userId, "yearly", stripeCustomerId = "cus_test")
        val subscription = cloud.fetchSubscription(userId)!!
        // stripeCustomer reads as true once a customer id has been written.
        assertEquals("yearly" to true, subscription.plan to subscription.stripeCustomer)
        assertTrue(subscription.isActive(Clock.System.now()))
    }

    @Test
    fun realtimeSignalsChangesOfTheUsersRows() = runBlocking {
        // Each collector waits up to 20 seconds for one change, and first() stops collecting after
        // it.
        val changed = async { withTimeout(20_000) { cloud.changes(RealtimeTable.Profiles, userId).first() } }
        // Waits for the channel to join, so the write below happens while it is listening.
        subscribed(1)
        // A second table's channel joins over the socket that is already open.
        val devices = async { withTimeout(20_000) { cloud.changes(RealtimeTable.Devices, userId).first() } }
        subscribed(2)
        // Each write wakes the collector for its table; await throws the timeout if no signal
        // arrives.
        cloud.upsertProfiles(listOf(Profile("p9", "New", false, at)), userId)
        changed.await()
        cloud.upsertDevice(SyncedDevice("d9", "TV", "android", at, at), userId)
        devices.await()
    }

    /**
     * Polls every 50 ms until at least the given number of realtime channels report SUBSCRIBED,
     * and fails after 20 seconds.
     */
    private suspend fun subscribed(channels: Int) = withTimeout(20_000) {
        while (client.realtime.subscriptions.values.count { it.status.value == RealtimeChannel.Status.SUBSCRIBED } < channels) delay(50)
    }
}
