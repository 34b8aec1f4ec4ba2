/*
 * Persists app data as JSON through FileStorage, split into shared files under cache and
 * per-profile files under cache/profiles/<id>. Per-profile lists, sets and maps are read whole,
 * changed in memory and written back whole, so each upsert or remove costs a full read and a full
 * write. Playlist and derived-catalog reads are checked against the caller's account signature,
 * and the catalog also against a schema version and content hash; any mismatch returns null so the
 * caller rebuilds. Nullable preferences are deleted rather than stored as null, and logos live
 * under file names hashed from their URL.
 */
package com.sylavia.core.cache

import com.sylavia.core.model.CachedProSubscription
import com.sylavia.core.model.PlaybackBookmark
import com.sylavia.core.model.WatchProgress
import kotlin.time.Duration
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Platform-agnostic cache facade over [FileStorage]: shared files under
 * `cache/` plus per-profile user data under `cache/profiles/<id>/`.
 */
class CacheManager(
    private val storage: FileStorage,
    private val clock: Clock = Clock.System,
) {
    // ---- Playlist ----
    fun savePlaylist(playlist: PlaylistCache) =
        storage.writeJson(PLAYLIST, PlaylistCache.serializer(), playlist)

    /**
     * Accepts any cached playlist when readJson yields one, unless both signatures are present and
     * differ; a cache saved without a signature, or a call without one, is never rejected on that
     * ground.
     */
    fun loadPlaylist(
        accountSignature: String? = null,
        onProgress: ((Double) -> Unit)? = null,
    ): PlaylistCache? {
        val cache = storage.readJson(PLAYLIST, PlaylistCache.serializer(), onProgress) ?: return null
        val sig = cache.accountSignature
        if (accountSignature != null && sig != null && sig != accountSignature) return null
        return cache
    }

    /**
     * Missing or mismatched caches count as stale; the age test is strict, so a cache saved 2h ago
     * with maxAge of 2h is still fresh, and at 2h1m it is stale.
     */
    fun isPlaylistStale(maxAge: Duration, accountSignature: String? = null): Boolean {
        val cache = loadPlaylist(accountSignature) ?: return true
        return (clock.now() - cache.savedAt) > maxAge
    }

    // ---- Derived catalog ----
    fun saveDerivedCatalog(derived: DerivedCatalogCache) {
        // The stamp is derived from the catalog just written, so both files describe the same
        // schema, account and content hash.
        storage.writeJson(DERIVED_CATALOG, DerivedCatalogCache.serializer(), derived)
        storage.writeJson(DERIVED_CATALOG_STAMP, DerivedCatalogStamp.serializer(), DerivedCatalogStamp.of(derived))
    }

    /**
     * Needs both the signature and the hash, and returns null without reading any file if either
     * is null.
     */
    fun loadDerivedCatalog(
        accountSignature: String?,
        contentHash: String?,
        onProgress: ((Double) -> Unit)? = null,
    ): DerivedCatalogCache? {
        if (accountSignature == null || contentHash == null) return null
        // The small stamp file is compared first, so a mismatch is rejected without reading the
        // much larger catalog.
        val stamp = storage.readJson(DERIVED_CATALOG_STAMP, DerivedCatalogStamp.serializer())
        val wantedStamp = DerivedCatalogStamp(
            DerivedCatalogCache.CURRENT_SCHEMA_VERSION,
            accountSignature,
            contentHash,
        )
        // A missing stamp does not reject; the code falls through and relies on the catalog's own
        // fields checked below.
        if (stamp != null && stamp != wantedStamp) return null
        val cache = storage.readJson(DERIVED_CATALOG, DerivedCatalogCache.serializer(), onProgress) ?: return null
        if (cache.schemaVersion != DerivedCatalogCache.CURRENT_SCHEMA_VERSION) return null
        return if (cache.accountSignature == accountSignature &&
            cache.contentHash == contentHash
        ) cache else null
    }

    // ---- Per-profile bookmarks ----
    fun loadBookmarks(profileId: String): List<PlaybackBookmark> =
        storage.readJson(profileFile(profileId, "bookmarks.json"), bookmarksSerializer) ?: emptyList()

    fun upsertBookmark(bookmark: PlaybackBookmark, profileId: String) {
        // Drops any entry with the same contentId, then appends, so the updated bookmark ends up
        // last in the file.
        val list = loadBookmarks(profileId).filterNot { it.contentId == bookmark.contentId } + bookmark
        storage.writeJson(profileFile(profileId, "bookmarks.json"), bookmarksSerializer, list)
    }

    /**
     * Reloads the whole file on each call and returns the first entry with a matching contentId.
     */
    fun bookmark(contentId: String, profileId: String): PlaybackBookmark? =
        loadBookmarks(profileId).firstOrNull { it.contentId == contentId }

    fun removeBookmark(contentId: String, profileId: String) {
        val list = loadBookmarks(profileId).filterNot { it.contentId == contentId }
        storage.writeJson(profileFile(profileId, "bookmarks.json"), bookmarksSerializer, list)
    }

    // ---- Per-profile favorites (local baseline) ----
    fun loadFavoriteIds(profileId: String): Set<String> =
        loadIdSet(profileFile(profileId, "favorites.json"))

    /**
     * Current and last-synced sets live in separate files; resetSyncBaselines deletes only the
     * synced ones, leaving the current set intact.
     */
    fun saveFavoriteIds(ids: Set<String>, profileId: String) =
        saveIdSet(profileFile(profileId, "favorites.json"), ids)

    fun loadLastSyncedFavoriteIds(profileId: String): Set<String> =
        loadIdSet(profileFile(profileId, "favorites_synced.json"))

    fun saveLastSyncedFavoriteIds(ids: Set<String>, profileId: String) =
        saveIdSet(profileFile(profileId, "favorites_synced.json"), ids)

    // ---- Per-profile watch progress ----
    fun loadWatchProgress(profileId: String): List<WatchProgress> =
        storage.readJson(profileFile(profileId, "watch_progress.json"), watchProgressSerializer) ?: emptyList()

    fun upsertWatchProgress(progress: WatchProgress, profileId: String) {
        // Same replace-then-append rule as bookmarks, keyed by id.
        val list = loadWatchProgress(profileId).filterNot { it.id == progress.id } + progress
        storage.writeJson(profileFile(profileId, "watch_progress.json"), watchProgressSerializer, list)
    }

    /** Prefer the newest resume point across live progress and explicit bookmarks; a tie goes to the bookmark. */
    fun resumePosition(contentId: String, profileId: String): Double? {
        // Unlike watch progress, the bookmark is not filtered by any resumable or in-progress
        // flag.
        val bookmark = bookmark(contentId, profileId)
        val progress = loadWatchProgress(profileId).firstOrNull {
            it.id == contentId && it.resumable && it.isInProgress
        }
        // With no qualifying progress entry, the answer is the bookmark position, or null when
        // there is no bookmark either.
        if (progress == null) return bookmark?.positionSeconds
        // Example: progress updated at 100 and bookmark at 100 gives the bookmark; progress at 120
        // gives the progress position.
        if (bookmark != null && progress.updatedAt <= bookmark.updatedAt) return bookmark.positionSeconds
        return progress.positionSeconds
    }

    fun removeWatchProgress(id: String, profileId: String) {
        val list = loadWatchProgress(profileId).filterNot { it.id == id }
        storage.writeJson(profileFile(profileId, "watch_progress.json"), watchProgressSerializer, list)
    }

    /**
     * Overwrites the stored list with items as given, without merging and without removing
     * duplicate ids.
     */
    fun replaceWatchProgress(items: List<WatchProgress>, profileId: String) =
        storage.writeJson(profileFile(profileId, "watch_progress.json"), watchProgressSerializer, items)

    fun loadLastSyncedWatchProgressIds(profileId: String): Set<String> =
        loadIdSet(profileFile(profileId, "watch_progress_synced.json"))

    fun saveLastSyncedWatchProgressIds(ids: Set<String>, profileId: String) =
        saveIdSet(profileFile(profileId, "watch_progress_synced.json"), ids)

    // ---- Per-profile watch-later ----
    fun loadWatchLaterIds(profileId: String): Set<String> =
        loadIdSet(profileFile(profileId, "watch_later.json"))

    fun saveWatchLaterIds(ids: Set<String>, profileId: String) =
        saveIdSet(profileFile(profileId, "watch_later.json"), ids)

    fun loadLastSyncedWatchLaterIds(profileId: String): Set<String> =
        loadIdSet(profileFile(profileId, "watch_later_synced.json"))

    fun saveLastSyncedWatchLaterIds(ids: Set<String>, profileId: String) =
        saveIdSet(profileFile(profileId, "watch_later_synced.json"), ids)

    // ---- Per-profile live version choices ----
    fun loadLiveVersionChoices(profileId: String): Map<String, String> =
        storage.readJson(profileFile(profileId, "live_versions.json"), choicesSerializer) ?: emptyMap()

    fun saveLiveVersionChoice(groupKey: String, channelId: String, profileId: String) {
        // Map plus pair replaces any earlier choice for the same groupKey, so each group keeps one
        // channelId.
        val updated = loadLiveVersionChoices(profileId) + (groupKey to channelId)
        storage.writeJson(profileFile(profileId, "live_versions.json"), choicesSerializer, updated)
    }

    /**
     * Removes every per-profile file at once, including bookmarks, progress, id sets, live choices
     * and sync baselines.
     */
    fun clearProfileLibraryData(profileId: String) =
        storage.deleteDirectory("$CACHE/profiles/$profileId")

    /** Deletes only the local "last synced" baselines of the given profiles. */
    fun resetSyncBaselines(profileIds: List<String>) {
        // Each profile loses its three synced-baseline files; current favorites, watch-later and
        // progress files stay.
        for (profileId in profileIds) {
            storage.delete(profileFile(profileId, "favorites_synced.json"))
            storage.delete(profileFile(profileId, "watch_later_synced.json"))
            storage.delete(profileFile(profileId, "watch_progress_synced.json"))
        }
    }

    // ---- Preferences ----
    fun loadPreferredLanguage(): String? =
        storage.readJson(PREFERRED_LANGUAGE, String.serializer())

    fun savePreferredLanguage(language: String?) {
        // Null deletes the file, so a later load gets null from the missing file rather than from
        // stored JSON.
        if (language == null) {
            storage.delete(PREFERRED_LANGUAGE)
        } else {
            storage.writeJson(PREFERRED_LANGUAGE, String.serializer(), language)
        }
    }

    fun loadAppLanguage(): String? = storage.readJson(APP_LANGUAGE, String.serializer())
    fun loadVideoAspectMode(): String? = storage.readJson(VIDEO_ASPECT, String.serializer())
    fun saveVideoAspectMode(key: String) = storage.writeJson(VIDEO_ASPECT, String.serializer(), key)

    fun saveAppLanguage(code: String?) {
        if (code == null) storage.delete(APP_LANGUAGE) else storage.writeJson(APP_LANGUAGE, String.serializer(), code)
    }

    /** Cached Pro subscription state; saving null deletes it. */
    fun loadProSubscription(): CachedProSubscription? =
        storage.readJson(PRO_SUBSCRIPTION, CachedProSubscription.serializer())

    fun saveProSubscription(value: CachedProSubscription?) {
        if (value == null) storage.delete(PRO_SUBSCRIPTION)
        else storage.writeJson(PRO_SUBSCRIPTION, CachedProSubscription.serializer(), value)
    }

    /**
     * An absent setting reads as enabled.
     */
    fun loadAutoUpdate(): Boolean = storage.readJson(AUTO_UPDATE, Boolean.serializer()) ?: true
    fun saveAutoUpdate(enabled: Boolean) = storage.writeJson(AUTO_UPDATE, Boolean.serializer(), enabled)

    fun loadPlayerVolume(): Float? = storage.readJson(PLAYER_VOLUME, Float.serializer())
    fun savePlayerVolume(volume: Float) = storage.writeJson(PLAYER_VOLUME, Float.serializer(), volume)

    fun loadUserAgent(): String? = storage.readJson(USER_AGENT, String.serializer())
    fun saveUserAgent(userAgent: String?) {
        // Blank strings are treated like null, so saving "  " deletes the stored value.
        if (userAgent.isNullOrBlank()) storage.delete(USER_AGENT)
        else storage.writeJson(USER_AGENT, String.serializer(), userAgent)
    }

    // ---- Logos ----
    fun cachedLogoPath(remoteURL: String): String {
        // Takes the part before any query, then the last path segment, then the text after its
        // last dot; for "logos/a.png?v=2" this yields "png", while a segment with no dot or a
        // suffix longer than five characters falls back to "img".
        val extension = remoteURL.substringBefore('?').substringAfterLast('/')
            .substringAfterLast('.', "").takeIf { it.length in 1..5 } ?: "img"
        // Two URLs that differ only in their query share an extension but not a file name, because
        // the hash covers the full URL.
        return "$CACHE/logos/${stableHash(remoteURL)}.$extension"
    }

    fun isLogoCached(remoteURL: String): Boolean =
        storage.exists(cachedLogoPath(remoteURL))

    fun saveLogo(bytes: ByteArray, remoteURL: String) =
        storage.write(cachedLogoPath(remoteURL), bytes)

    fun loadLogo(remoteURL: String): ByteArray? =
        storage.read(cachedLogoPath(remoteURL))

    // ---- helpers ----
    private fun profileFile(profileId: String, name: String) =
        "$CACHE/profiles/$profileId/$name"

    /**
     * Converting to a set drops duplicate ids from the file, and a missing file reads as an empty
     * set.
     */
    private fun loadIdSet(path: String): Set<String> =
        storage.readJson(path, idListSerializer)?.toSet() ?: emptySet()

    /**
     * Sorting makes the written file identical for equal sets, whatever their iteration order.
     */
    private fun saveIdSet(path: String, ids: Set<String>) =
        storage.writeJson(path, idListSerializer, ids.sorted())

    /**
     * All paths are relative to the storage root and share the cache prefix, so the profile
     * helpers and constants stay under one directory.
     */
    private companion object {
        const val CACHE = "cache"
        const val PLAYLIST = "$CACHE/playlist.json"
        const val DERIVED_CATALOG = "$CACHE/derived_catalog.json"
        const val DERIVED_CATALOG_STAMP = "$CACHE/derived_catalog_stamp.json"
        const val PREFERRED_LANGUAGE = "$CACHE/preferred_language.json"
        const val APP_LANGUAGE = "$CACHE/app_language.json"
        const val PRO_SUBSCRIPTION = "$CACHE/pro_subscription.json"
        const val AUTO_UPDATE = "$CACHE/auto_update.json"
        const val PLAYER_VOLUME = "$CACHE/player_volume.json"
        const val USER_AGENT = "$CACHE/user_agent.json"
        const val VIDEO_ASPECT = "$CACHE/video_aspect.json"

        val idListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())
        val choicesSerializer: KSerializer<Map<String, String>> =
            MapSerializer(String.serializer(), String.serializer())
        val bookmarksSerializer: KSerializer<List<PlaybackBookmark>> =
            ListSerializer(PlaybackBookmark.serializer())
        val watchProgressSerializer: KSerializer<List<WatchProgress>> =
            ListSerializer(WatchProgress.serializer())

        /**
         * djb2 over the UTF-8 bytes with wrapping unsigned arithmetic, rendered as
         * unsigned hex, so logo cache file names stay stable.
         */
        fun stableHash(text: String): String {
            // ULong arithmetic wraps modulo 2^64 on overflow, so long URLs still give a
            // fixed-width value.
            var hash = 5381uL
            for (byteValue in text.encodeToByteArray()) {
                // toUByte maps negative bytes from non-ASCII characters to 128..255 before
                // widening; for "a" the hash becomes 5381 * 33 + 97 = 177670.
                hash = hash * 33uL + byteValue.toUByte().toULong()
            }
            // Lowercase hex without padding: the empty string gives "1505" and "a" gives "2b606".
            return hash.toString(16)
        }
    }
}
