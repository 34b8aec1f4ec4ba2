package com.sylavia.core.catalog

/** A TMDB list summary. */
data class TMDBListItem(
    val id: Int,
    val title: String,
    /** Full poster URL, or null when the list has no poster. */
    val posterURL: String?,
)
