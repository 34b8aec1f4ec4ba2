package com.sylavia.presentation

/**
 * Runs build exactly once over the whole group list, without caching.
 */
private fun <G, R> buildPreparedIndex(build: (List<G>) -> R, groups: List<G>): R = build(groups)
