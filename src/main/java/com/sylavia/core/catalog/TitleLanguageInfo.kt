package com.sylavia.core.catalog

/**
 * The parts of a VOD stream name: what we group by, what to show, and what language the copy
 * is in.
 */
data class TitleLanguageInfo(
    val groupingKey: String,
    val displayTitle: String,
    /** Language named on the stream, or null. */
    val filterLanguage: String?,
    /** Language named inside the title; wins over [filterLanguage] where both exist. */
    val variantLabel: String?,
) {
    /** The copy's own label if it has one, else [filterLanguage]. */
    val language: String?
        get() = variantLabel ?: filterLanguage
}
