package com.sylavia.core.cache

import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.Channel

/**
 * The derived view of a [DerivedCatalogCache]: the grouped VOD / series category lists plus the
 * flat live list, the per-channel reference-language map, its available languages, the lowercased
 * strings the searches compare against, and the live/VOD/series category-language maps.
 */
data class DerivedCatalog(
    val vodGroups: List<VODGroup>,
    val seriesGroups: List<SeriesGroup>,
    /** Flat list of all live channels. */
    val liveChannels: List<Channel>,
    /** Reference language detected per live channel. */
    val liveChannelLanguage: Map<String, String>,
    val availableLanguages: List<String>,
    /** Lowercased names parallel to [liveChannels], compared against by the live search. */
    val liveNameLowercased: List<String>,
    /** Lowercased titles compared against by the VOD and series searches. */
    val vodTitleLowercased: List<String>,
    val seriesTitleLowercased: List<String>,
    // Per-category set of reference languages present across that category's titles.
    val liveCategoryLanguages: Map<String, Set<String>>,
    val vodCategoryLanguages: Map<String, Set<String>>,
    val seriesCategoryLanguages: Map<String, Set<String>>
)
