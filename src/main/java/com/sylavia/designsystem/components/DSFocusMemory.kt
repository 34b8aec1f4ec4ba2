package com.sylavia.designsystem.components

import androidx.compose.ui.focus.FocusRequester

/**
 * Tracks the most-recently-focused `FocusRequester`s in a bounded
 * recency list, so focus can be restored to the most recent entry
 * that is still known instead of the focus system's default.
 */
class DSFocusMemory {
    private val history = mutableListOf<FocusRequester>()

    internal fun focused(requester: FocusRequester) {
        // Removing before re-adding moves a re-focused requester to the end, so the list never
        // holds duplicates and its last entry is the most recent.
        history.remove(requester)
        history.add(requester)
        if (history.size > HISTORY_SIZE) {
            // Evicts the oldest entry: the 21st distinct requester pushes out the first.
            history.removeAt(0)
        }
    }

    internal fun disposed(requester: FocusRequester) {
        history.remove(requester)
    }

    fun snapshot(): List<FocusRequester> = history.toList()

    /**
     * Re-requests focus on the most-recently-focused entry from
     * [snapshot] that is still in the history. A `FocusRequester` not
     * attached to a node throws - such entries are simply skipped.
     */
    fun restore(snapshot: List<FocusRequester>): Boolean {
        for (requester in snapshot.asReversed()) {
            // Entries disposed after the snapshot was taken are skipped, so only requesters still
            // tracked here get focus.
            if (requester !in history) continue
            if (runCatching { requester.requestFocus() }.isSuccess) {
                return true
            }
        }
        return false
    }

    private companion object {
        const val HISTORY_SIZE = 20
    }
}
