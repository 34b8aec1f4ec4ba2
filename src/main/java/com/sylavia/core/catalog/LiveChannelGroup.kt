package com.sylavia.core.catalog

/** One live channel displayed to the user: the best variant, with fallbacks. */
data class LiveChannelGroup(
    val id: String,
    val title: String,
    val version: String?,
    val variants: List<LiveVariant>,
)
