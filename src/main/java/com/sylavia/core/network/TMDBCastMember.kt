/*
 * Cast entry whose id joins name and character, e.g. "AnnBob".
 */
package com.sylavia.core.network

data class TMDBCastMember(
    val name: String,
    val character: String?,
    val profileURL: String?
) {
    val id: String get() = name + (character ?: "")
}
