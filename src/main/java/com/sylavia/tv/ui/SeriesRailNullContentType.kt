package com.sylavia.tv.ui

import com.sylavia.core.catalog.SeriesGroup

class SeriesRailNullContentType(
    val items: List<SeriesGroup>,
) : Function1<Int, Any?> {
    /**
     * Every poster shares the null content type.
     */
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails.
        items[index]
        return null
    }
}
