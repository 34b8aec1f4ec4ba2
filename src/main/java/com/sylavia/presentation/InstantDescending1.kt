package com.sylavia.presentation

import kotlinx.datetime.Instant

/** Orders pairs newest-first by their [Instant] second component. */
private object InstantDescending1 : Comparator<Pair<*, Instant>> {
    /**
     * Arguments are swapped so later instants sort first; equal instants compare as zero.
     */
    override fun compare(a: Pair<*, Instant>, b: Pair<*, Instant>): Int = compareValues(b.second, a.second)
}
