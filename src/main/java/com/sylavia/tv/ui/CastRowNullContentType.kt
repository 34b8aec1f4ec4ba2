package com.sylavia.tv.ui

/**
 * Gives every cast item a null content type, so items are not told apart by type.
 */
internal object CastRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
