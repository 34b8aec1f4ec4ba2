package com.sylavia.tv.ui

import com.sylavia.core.model.Category

/** Maps a list index to the key of the category at that index. */
internal class CategoryItemKey(
    private val key: (index: Int, item: Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws, because items[index] is read before key runs.
        return key.invoke(index, items[index])
    }
}
