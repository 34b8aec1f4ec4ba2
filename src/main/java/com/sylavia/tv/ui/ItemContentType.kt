package com.sylavia.tv.ui

// Maps a lazy list index to the content type of the item at that index.
class ItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; a null type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
