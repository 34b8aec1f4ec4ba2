package com.sylavia.tv.ui

class VodRailNullContentType<T>(
    val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Every item shares the null content type.
     */
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails.
        items[index]
        return null
    }
}
