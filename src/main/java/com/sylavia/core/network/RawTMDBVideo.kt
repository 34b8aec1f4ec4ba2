/*
 * Decodes one video entry; any missing field defaults to an empty string.
 */
package com.sylavia.core.network

import kotlinx.serialization.Serializable

@Serializable
internal class RawTMDBVideo(
    val key: String = "",
    val name: String = "",
    val site: String = "",
    val type: String = "",
)
