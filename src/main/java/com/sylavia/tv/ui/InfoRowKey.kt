package com.sylavia.tv.ui

/**
 * Turns a list index into the caller's key for that item. The index must be within items.
 */
internal class InfoRowKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
