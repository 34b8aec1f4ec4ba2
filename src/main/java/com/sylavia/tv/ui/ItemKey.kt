package com.sylavia.tv.ui

// Maps a lazy list index to the key of the item at that index.
class ItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; key never returns null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
