package com.sylavia.tv.ui

import com.sylavia.core.catalog.SeriesGroup

class SeriesRailKeyLambda(
    val key: (Int, SeriesGroup) -> Any,
    val items: List<SeriesGroup>,
) : Function1<Int, Any?> {
    /**
     * The key function also receives the index, so keys may depend on position.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
