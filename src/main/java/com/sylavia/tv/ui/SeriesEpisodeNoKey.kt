package com.sylavia.tv.ui

/**
 * Returns null for every item, whatever is passed.
 */
private object SeriesEpisodeNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
