package com.sylavia.core.sync

import kotlinx.datetime.Instant

/** Merges of local and cloud records. */
object SyncMerge {
    /**
     * Union of [local] and [remote] by [id]; where both hold an id, the copy with the later
     * [updatedAt] wins (the local one on a tie). Local order first, then remote-only records.
     */
    fun <T> mergeById(local: List<T>, remote: List<T>, id: (T) -> String, updatedAt: (T) -> Instant): List<T> {
        val remoteById = remote.associateBy(id)
        val merged = local.map { l ->
            val r = remoteById[id(l)]
            if (r != null && updatedAt(r) > updatedAt(l)) r else l
        }
        val localIds = local.map(id).toSet()
        return merged + remote.filter { id(it) !in localIds }
    }
}
