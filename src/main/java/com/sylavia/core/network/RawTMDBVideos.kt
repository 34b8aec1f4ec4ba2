/*
 * Wraps decoded video entries; a missing results field decodes as an empty list.
 */
package com.sylavia.core.network

import kotlinx.serialization.Serializable

@Serializable
internal class RawTMDBVideos(val results: List<RawTMDBVideo> = emptyList())
