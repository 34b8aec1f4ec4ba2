package com.sylavia.presentation

import com.sylavia.core.model.WatchProgress

private class SpecialComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the newest updatedAt sorts first; non-WatchProgress elements
     * throw.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as WatchProgress).updatedAt, (a as WatchProgress).updatedAt)
}
