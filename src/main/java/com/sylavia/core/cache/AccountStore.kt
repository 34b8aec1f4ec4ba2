package com.sylavia.core.cache

import com.sylavia.core.model.Account
import com.sylavia.core.model.IPTVSource
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * Persists the user's [IPTVSource] list, which active source is selected, and a snapshot of the
 * list for offline use.
 *
 * [loadActiveSource] follows [setActiveSourceId] across restarts; [saveOfflineSnapshot] stores a
 * copy of the current list and [restoreOfflineSnapshot] makes that copy current again.
 */
class AccountStore(
    private val storage: FileStorage,
    private val clock: Clock = Clock.System,
) {
    fun loadSources(): List<IPTVSource> = load().sources

    fun loadActiveSourceId(): String? = load().activeSourceId

    fun loadActiveAccount(): Account? = loadActiveSource()?.account

    /**
     * A stored id that matches no source, or no id at all, falls back to the first source. Null
     * only when the list is empty.
     */
    fun loadActiveSource(): IPTVSource? {
        val stored = load()
        return stored.sources.find { it.id == stored.activeSourceId }
            ?: stored.sources.firstOrNull()
    }

    fun upsertSource(
        id: String,
        name: String,
        account: Account,
    ): IPTVSource {
        val stored = load()
        val source =
            IPTVSource(
                id = id,
                name = name,
                account = account,
                updatedAt = clock.now(),
            )
        // An existing id is replaced in place, keeping list order. updatedAt is reset to now
        // either way, and the upserted source becomes active.
        val sources =
            if (stored.sources.any { it.id == id }) {
                stored.sources.map { if (it.id == id) source else it }
            } else {
                stored.sources + source
            }
        save(StoredSources(sources = sources, activeSourceId = id))
        return source
    }

    fun setActiveSourceId(id: String) {
        val stored = load()
        if (stored.sources.isEmpty()) return
        // Unknown ids are ignored, so this never points the active id at a missing source.
        if (stored.sources.none { it.id == id }) return
        save(stored.copy(activeSourceId = id))
    }

    /** Removes a source unless it is the last one; keeps a valid active source id. */
    fun removeSource(id: String) {
        val stored = load()
        // Removal never empties the list: with one source or none, nothing changes.
        if (stored.sources.size <= 1) return
        val sources = stored.sources.filter { it.id != id }
        val activeId =
            when {
                // Removing the active source makes the first remaining source active.
                stored.activeSourceId == id -> sources.firstOrNull()?.id
                else -> stored.activeSourceId
            }
        save(StoredSources(sources = sources, activeSourceId = activeId))
    }

    fun replaceSources(sources: List<IPTVSource>) {
        // Keeps the current active id if it is still in the new list; otherwise the first new
        // source, or null for an empty list.
        val activeId =
            load()
                .activeSourceId
                ?.takeIf { id -> sources.any { it.id == id } }
                ?: sources.firstOrNull()?.id
        save(StoredSources(sources = sources, activeSourceId = activeId))
    }

    /** Copies the current source list into the offline snapshot. */
    fun saveOfflineSnapshot() {
        storage.writeJson(OFFLINE, StoredSources.serializer(), load())
    }

    /** Makes the offline snapshot the current source list; false if it is missing or empty. */
    fun restoreOfflineSnapshot(): Boolean {
        val snapshot = storage.readJson(OFFLINE, StoredSources.serializer()) ?: return false
        if (snapshot.sources.isEmpty()) return false
        save(snapshot)
        return true
    }

    private fun load(): StoredSources =
        storage.readJson(SOURCES, StoredSources.serializer())
            ?: StoredSources()

    private fun save(stored: StoredSources) {
        storage.writeJson(SOURCES, StoredSources.serializer(), stored)
    }

    @Serializable
    private data class StoredSources(
        val sources: List<IPTVSource> = emptyList(),
        val activeSourceId: String? = null,
    )

    private companion object {
        const val SOURCES = "sources.json"
        const val OFFLINE = "sources_offline.json"
    }
}
