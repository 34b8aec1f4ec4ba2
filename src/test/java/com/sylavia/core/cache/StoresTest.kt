/*
 * Exercises the file-backed stores over a temporary directory: AccountStore's sources and active
 * source, ProfileStore's profiles and offline snapshot, and CacheManager's per-profile favorites,
 * bookmarks and watch progress. A new store built over the same storage reads what an earlier one
 * wrote, which is how persistence is checked.
 */
package com.sylavia.core.cache

import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.PlaybackBookmark
import com.sylavia.core.model.WatchProgress
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoresTest {
    private val storage = JvmFileStorage(Files.createTempDirectory("stores").toFile())
    private val xtream = Account(AccountType.Xtream, "h", 80, "u", "p")

    @Test
    fun sourcesUpsertActivateAndKeepTheLastOne() {
        val store = AccountStore(storage)
        store.upsertSource("a", "", xtream)
        store.upsertSource("b", "Second", Account(AccountType.M3U, m3uURL = "http://pl.example/list.m3u"))
        // Adding a source makes it the active one, so the second source added wins.
        assertEquals("b", store.loadActiveSource()?.id)
        // Upserting an existing id replaces its name in place and keeps the order of the list.
        store.upsertSource("a", "Renamed", xtream)
        assertEquals(listOf("Renamed", "Second"), store.loadSources().map { it.name })
        store.setActiveSourceId("unknown")
        store.setActiveSourceId("b")
        assertEquals("b", store.loadActiveSourceId())
        store.removeSource("b")
        // Removing the only source left is refused, so a remains, and a new AccountStore still
        // reads it as the active account.
        store.removeSource("a")
        assertEquals(listOf("a"), store.loadSources().map { it.id })
        assertEquals(xtream, AccountStore(storage).loadActiveAccount())
    }

    @Test
    fun profilesUpsertRemoveAndRestoreTheOfflineSnapshot() {
        val store = ProfileStore(storage, newId = { "local" })
        store.upsertProfile("p1", "Anna", isChild = false, makeActive = true)
        store.upsertProfile("p2", "Kid", isChild = true, makeActive = false)
        assertEquals("p1", store.loadActiveProfile()?.id)
        store.saveOfflineSnapshot()
        store.replaceProfiles(emptyList())
        // With the list emptied, the snapshot brings back both profiles and the active one.
        assertEquals("p1", store.restoreOfflineSnapshotOrCreateDefault().id)
        assertEquals(listOf("p1", "p2"), store.loadProfiles().map { it.id })
        store.removeProfile("p1")
        // Removing the active profile makes the remaining profile active.
        assertEquals("p2", store.loadActiveProfile()?.id)
        assertTrue(store.loadProfiles().single().isChild)
    }

    @Test
    fun libraryAndResumePositionArePerProfile() {
        val now = Instant.parse("2026-01-01T10:00:00Z")
        val cache = CacheManager(storage, object : Clock { override fun now() = now })
        cache.saveFavoriteIds(setOf("m1", "m2"), "p1")
        assertEquals(setOf("m1", "m2"), cache.loadFavoriteIds("p1"))
        assertTrue(cache.loadFavoriteIds("p2").isEmpty())

        fun progress(pos: Double, at: Instant, resumable: Boolean = true) =
            WatchProgress("m1", "Movie", null, "http://h/1.mp4", pos, 100.0, at, resumable)
        cache.upsertBookmark(PlaybackBookmark("m1", 30.0, now), "p1")
        // With only a bookmark stored, its 30 seconds is the resume point.
        assertEquals(30.0, cache.resumePosition("m1", "p1")!!, 0.0)
        cache.upsertWatchProgress(progress(40.0, now + 1.seconds), "p1")
        // Progress stamped one second after the bookmark wins, so 40 replaces 30.
        assertEquals(40.0, cache.resumePosition("m1", "p1")!!, 0.0)
        cache.upsertWatchProgress(progress(40.0, now), "p1")
        assertEquals("a tie goes to the bookmark", 30.0, cache.resumePosition("m1", "p1")!!, 0.0)
        cache.upsertWatchProgress(progress(95.0, now + 5.seconds), "p1")
        assertEquals("a finished item resumes from its bookmark", 30.0, cache.resumePosition("m1", "p1")!!, 0.0)
        // Each upsert for m1 replaced the previous entry rather than adding another one.
        assertEquals(1, cache.loadWatchProgress("p1").size)
        assertNull(cache.resumePosition("m1", "p2"))
        cache.removeWatchProgress("m1", "p1")
        assertFalse(cache.loadWatchProgress("p1").any { it.id == "m1" })
    }
}
