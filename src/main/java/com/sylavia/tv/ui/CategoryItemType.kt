package com.sylavia.tv.ui

import com.sylavia.core.model.Category

/** Content type of a category row: always null. */
internal class CategoryItemType(
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * items[index] still throws for an index out of range. The result is always null.
     */
    override fun invoke(index: Int): Any? = items[index].run { null }
}
