package com.sylavia.tv.ui

/**
 * Turns a list index into the caller's content type for that item. An out-of-range index throws.
 */
internal class CastRowContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
