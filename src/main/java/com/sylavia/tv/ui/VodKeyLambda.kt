package com.sylavia.tv.ui

import com.sylavia.core.model.Category

class VodKeyLambda(
    val key: (Category) -> Any,
    val items: List<Category>,
) : Function1<Int, Any?> {
    /**
     * Maps a lazy-list index to its category's key; the index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
