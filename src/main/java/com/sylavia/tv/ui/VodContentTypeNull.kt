package com.sylavia.tv.ui

/**
 * Every item gets the null content type, whatever the argument.
 */
object VodContentTypeNull : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
