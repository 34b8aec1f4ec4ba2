package com.sylavia.tv.ui

/**
 * Gives every info item a null content type, so items are not told apart by type.
 */
internal object InfoRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
