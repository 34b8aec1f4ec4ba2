package com.sylavia.tv.ui

class VodRailKeyLambda<T>(
    val key: (Int, T) -> Any,
    val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * The key function also receives the index, so keys may depend on position.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
