/*
 * Holds one video's key, name and type, all as non-null strings.
 */
package com.sylavia.core.network

data class TMDBVideo(
    val key: String,
    val name: String,
    val type: String,
)
