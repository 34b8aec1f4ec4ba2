package com.sylavia.presentation

import com.sylavia.core.model.WatchProgress

/**
 * Write-through seam for the favorite / watch-later / watch-progress
 * mutations. Defaults are no-ops.
 */
interface LibrarySyncHooks {
    /**
     * Every method has an empty body, so implementers override only the calls they need.
     */
    fun pushWatchProgress(progress: WatchProgress, profileId: String) { }
    fun pushFavorite(contentId: String, isFavorite: Boolean, profileId: String) { }
    fun pushWatchLater(contentId: String, isWatchLater: Boolean, profileId: String) { }
    fun deleteWatchProgress(id: String, profileId: String) { }

    /** Inert implementation. */
    companion object None : LibrarySyncHooks
}
