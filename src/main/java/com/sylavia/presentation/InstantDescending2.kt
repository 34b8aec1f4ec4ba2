package com.sylavia.presentation

import kotlinx.datetime.Instant

/** Orders pairs newest-first by their [Instant] second component. */
private object InstantDescending2 : Comparator<Pair<*, Instant>> {
    /**
     * Passing b before a reverses natural order, putting the newest instant first.
     */
    override fun compare(a: Pair<*, Instant>, b: Pair<*, Instant>): Int = compareValues(b.second, a.second)
}
