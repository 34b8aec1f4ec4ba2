package com.sylavia.tv.ui

import com.sylavia.core.model.Category

class VodContentTypeLambda(
    val contentType: (Category) -> Any?,
    val items: List<Category>,
) : Function1<Int, Any?> {
    /**
     * Maps a lazy-list index to its category's content type; the index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
