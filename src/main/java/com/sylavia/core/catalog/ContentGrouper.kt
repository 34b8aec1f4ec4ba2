package com.sylavia.core.catalog

import com.sylavia.core.model.Channel
import com.sylavia.core.model.Series
import java.util.Locale

/**
 * Groups channels/series that share a grouping key into one entry, collecting their language
 * and quality variants into [VODVariant]/[SeriesVariant] lists.
 */
object ContentGrouper {

    /**
     * Groups VOD channels. [categoryFilterLanguages] (see
     * [LanguageResolver.categoryFilterLanguages]) acts as a category-level fallback for each
     * variant's filtering language when the title itself carries no language marker. It has no
     * effect on which records group together or on which variant becomes primary, so callers
     * without category knowledge can omit it.
     */
    fun groupVOD(
        channels: List<Channel>,
        categoryFilterLanguages: Map<String, String> = emptyMap()
    ): List<VODGroup> {
        val parsed = channels.map { ch ->
            val info = VodTitleParser.parse(ch.name)
            // A variant label is preferred; otherwise the title's filter language is shown.
            val variant = VODVariant(
                id = ch.id,
                channel = ch,
                language = info.language.variantLabel ?: info.language.filterLanguage,
                filterLanguage = LanguageResolver.resolveFilterLanguage(
                    info.language, ch.categoryId, categoryFilterLanguages
                ),
                quality = info.quality,
                qualityRank = info.qualityRank
            )
            // The tmdbId is carried here only to build grouping keys; choosePrimary ignores it.
            Triple(variant, info, ch.tmdbId)
        }

        val keys = groupingKeys(parsed.map { (_, info, tmdbId) ->
            KeySource(info.titleKey, info.year, tmdbId, info.region)
        })

        // Groups come out in the order their key first appears in the input.
        return bucket(parsed, keys).map { (key, items) ->
            val (primary, info) = choosePrimary(items) { it.first.language to it.first.qualityRank }
            VODGroup(
                id = key,
                title = info.displayTitle,
                primary = primary,
                variants = items.map { it.first }
            )
        }
    }

    /**
     * Series counterpart to [groupVOD]; see its doc for [categoryFilterLanguages].
     */
    fun groupSeries(
        seriesList: List<Series>,
        categoryFilterLanguages: Map<String, String> = emptyMap()
    ): List<SeriesGroup> {
        val parsed = seriesList.map { s ->
            val info = VodTitleParser.parse(s.name)
            val variant = SeriesVariant(
                id = s.id,
                series = s,
                language = info.language.variantLabel ?: info.language.filterLanguage,
                filterLanguage = LanguageResolver.resolveFilterLanguage(
                    info.language, s.categoryId, categoryFilterLanguages
                ),
                quality = info.quality,
                qualityRank = info.qualityRank
            )
            Triple(variant, info, s.tmdbId)
        }

        val keys = groupingKeys(parsed.map { (_, info, tmdbId) ->
            KeySource(info.titleKey, info.year, tmdbId, info.region)
        })

        return bucket(parsed, keys).map { (key, items) ->
            val (primary, info) = choosePrimary(items) { it.first.language to it.first.qualityRank }
            SeriesGroup(
                id = key,
                title = info.displayTitle,
                primary = primary,
                variants = items.map { it.first }
            )
        }
    }

    private class KeySource(
        val titleKey: String,
        val year: Int?,
        val tmdbId: String?,
        val region: String?
    )

    /**
     * Picks each item's grouping key.
     *
     * A region suffix is folded into the title key only when the same title key appears with
     * more than one distinct region; otherwise region is ignored.
     *
     * Items with a tmdbId key by it. Items without one take the year (or, when missing, the
     * title's only known year) and borrow a tmdbId if exactly one is known for that title and
     * year (or for the title when no year is known); otherwise they key by title and year, or
     * by title alone.
     */
    private fun groupingKeys(sources: List<KeySource>): List<String> {
        // Per titleKey: every distinct region suffix seen across ALL of that title's entries.
        val regionsPerTitle = HashMap<String, MutableSet<String>>()
        for (source in sources) {
            // Items without a region add nothing, so a title with just one region is never split.
            val r = source.region ?: continue
            regionsPerTitle.getOrPut(source.titleKey) { mutableSetOf() }.add(r)
        }
        val effectiveSources = sources.map { source ->
            val r = source.region ?: return@map source
            val regions = regionsPerTitle[source.titleKey] ?: emptySet()
            // Example: "office" seen with US and UK becomes "office us" and "office uk". If only
            // US is seen, it stays "office". A regionless entry of a split title keeps the bare
            // key.
            if (regions.size > 1) {
                KeySource(
                    "${source.titleKey} ${r.lowercase(Locale.ROOT)}",
                    source.year,
                    source.tmdbId,
                    null
                )
            } else {
                source  // single-region title
            }
        }

        // Per "titleKey|year" AND per titleKey (year-agnostic fallback): distinct tmdbIds.
        val tmdbIdsPerExactKey = HashMap<String, MutableSet<String>>()
        val tmdbIdsPerTitle = HashMap<String, MutableSet<String>>()
        // Per titleKey: parsed years seen.
        val yearsPerTitle = HashMap<String, MutableSet<Int>>()

        /**
         * Years and ids are gathered after region folding, so each region-split title counts on
         * its own.
         */
        for (source in effectiveSources) {
            val year = source.year
            if (year != null) {
                yearsPerTitle.getOrPut(source.titleKey) { mutableSetOf() }.add(year)
            }
            val tmdbId = source.tmdbId ?: continue
            tmdbIdsPerTitle.getOrPut(source.titleKey) { mutableSetOf() }.add(tmdbId)
            if (year != null) {
                tmdbIdsPerExactKey.getOrPut("${source.titleKey}|$year") { mutableSetOf() }.add(tmdbId)
            }
        }

        return effectiveSources.map { source ->
            val tmdbId = source.tmdbId
            when {
                // An own tmdbId always wins, so entries with different tmdbIds never merge, even
                // under the same title.
                tmdbId != null -> "tmdb:$tmdbId"
                else -> {
                    // No year parsed: use the title's year if it has exactly one.
                    val effectiveYear = source.year
                        ?: yearsPerTitle[source.titleKey]?.singleOrNull()

                    // Example: "dune" has years {2021}, so a yearless "Dune" gets 2021 and borrows
                    // the id if "dune|2021" has exactly one.
                    val candidateTmdbIds = if (effectiveYear != null)
                        tmdbIdsPerExactKey["${source.titleKey}|$effectiveYear"]
                    else
                        tmdbIdsPerTitle[source.titleKey]

                    // Two or more candidate ids are ambiguous, so none is borrowed.
                    val uniqueTmdbId = candidateTmdbIds?.singleOrNull()

                    if (uniqueTmdbId != null) {
                        "tmdb:$uniqueTmdbId"
                    } else if (effectiveYear != null) {
                        "${source.titleKey}|$effectiveYear"
                    } else {
                        // This covers the case of no year at all, or several years with none
                        // parsed for this item.
                        source.titleKey
                    }
                }
            }
        }
    }

    /**
     * Groups [items] by the key at the same index in [keys], keeping first-seen key order.
     */
    private fun <T> bucket(items: List<T>, keys: List<String>): Map<String, List<T>> {
        val buckets = LinkedHashMap<String, MutableList<T>>()
        items.forEachIndexed { i, item ->
            buckets.getOrPut(keys[i]) { mutableListOf() }.add(item)
        }
        return buckets
    }

    /**
     * Picks the primary variant of a group: among the items without a language label (or all
     * items if every one has a label), the one with the best quality preference; the first
     * one wins on ties.
     */
    private fun <T, I> choosePrimary(
        items: List<Triple<T, I, String?>>,
        languageAndRank: (Triple<T, I, String?>) -> Pair<String?, Int>
    ): Pair<T, I> {
        // Every bucket has at least one item, so minBy never sees an empty list.
        val unlabeled = items.filter { languageAndRank(it).first == null }
        val best = unlabeled.ifEmpty { items }
            .minBy { StreamQuality.preference(languageAndRank(it).second) }
        return best.first to best.second
    }
}
