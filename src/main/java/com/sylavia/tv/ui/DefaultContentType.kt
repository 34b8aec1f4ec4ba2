package com.sylavia.tv.ui

// Default content type for lazy list items: every item has none.
object DefaultContentType : (Any?) -> Any? {
    /**
     * Always null, so no item is told apart from another by type.
     */
    override fun invoke(p1: Any?): Any? = null
}
