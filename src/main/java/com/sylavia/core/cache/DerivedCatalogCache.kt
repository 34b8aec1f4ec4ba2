/*
 * Stores a derived catalog next to the playlist it was built from, keeping each VOD and series
 * variant as an integer position into the playlist's lists instead of a copy of the channel or
 * series. `of` turns a DerivedCatalog plus its PlaylistCache into this serializable snapshot, and
 * `expand` rebuilds the catalog from the snapshot and that same playlist. `expand` returns null as
 * soon as any stored position fails to resolve. Language maps and the available-language list pass
 * through unchanged in both directions. Neither method here reads schemaVersion, accountSignature,
 * contentHash or savedAt.
 */
package com.sylavia.core.cache

import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.SeriesVariant
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.catalog.VODVariant
import com.sylavia.core.model.Channel
import com.sylavia.core.model.Series
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Every field is a plain serializable value. savedAt goes through the ISO-8601 Instant serializer,
 * and groups carry positions rather than model objects.
 */
@Serializable
data class DerivedCatalogCache(
    val schemaVersion: Int,
    val accountSignature: String,
    val contentHash: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val savedAt: Instant,
    val vodGroups: List<StoredGroup>,
    val seriesGroups: List<StoredGroup>,
    /** Live channel key → detected language. */
    val liveChannelLanguage: Map<String, String>,
    val availableLanguages: List<String>,
    val liveCategoryLanguages: Map<String, Set<String>>,
    val vodCategoryLanguages: Map<String, Set<String>>,
    val seriesCategoryLanguages: Map<String, Set<String>>,
) {

    /**
     * Rehydrates the wiring. Stored group/variant indexes point into [playlist]'s lists, so the
     * playlist must be the one this was built from. Returns `null` on any index miss (a corrupt
     * file that still decoded); callers treat that as a full miss and rebuild. The lower-cased
     * live names and group titles are computed here and handed to [DerivedCatalog].
     */
    fun expand(playlist: PlaylistCache): DerivedCatalog? {
        // `return null` inside these inline map lambdas leaves expand itself, not just the lambda.
        // So one bad index, such as 12 against a list of 10 VOD channels, discards the whole
        // result.
        val expandedVodGroups = vodGroups.map { g ->
            val variants = g.variants.map { sv ->
                val ch = playlist.vodChannels.getOrNull(sv.index) ?: return null
                // The variant id is taken from the resolved channel's own id, since the stored
                // variant keeps no id of its own.
                VODVariant(ch.id, ch, sv.language, sv.filterLanguage, sv.quality, sv.qualityRank)
            }
            // primary is a position within this group's rebuilt variants, so primary 1 selects the
            // second variant. An out-of-range value makes expand return null.
            val primary = variants.getOrNull(g.primary) ?: return null
            VODGroup(g.id, g.title, primary, variants)
        }
        // Series groups follow the same steps, resolving each index against playlist.series.
        val expandedSeriesGroups = seriesGroups.map { g ->
            val variants = g.variants.map { sv ->
                val s = playlist.series.getOrNull(sv.index) ?: return null
                SeriesVariant(s.id, s, sv.language, sv.filterLanguage, sv.quality, sv.qualityRank)
            }
            val primary = variants.getOrNull(g.primary) ?: return null
            SeriesGroup(g.id, g.title, primary, variants)
        }

        // Each lower-cased list keeps its source's order, so entry i matches liveChannels[i] or
        // group i of the matching expanded list.
        return DerivedCatalog(
            vodGroups = expandedVodGroups,
            seriesGroups = expandedSeriesGroups,
            liveChannels = playlist.liveChannels,
            liveChannelLanguage = liveChannelLanguage,
            availableLanguages = availableLanguages,
            liveNameLowercased = playlist.liveChannels.map { it.name.lowercase() },
            vodTitleLowercased = expandedVodGroups.map { it.title.lowercase() },
            seriesTitleLowercased = expandedSeriesGroups.map { it.title.lowercase() },
            liveCategoryLanguages = liveCategoryLanguages,
            vodCategoryLanguages = vodCategoryLanguages,
            seriesCategoryLanguages = seriesCategoryLanguages,
        )
    }

    companion object {
        /**
         * Version of this cache's layout and derivation rules; [of] stamps it on every snapshot.
         */
        const val CURRENT_SCHEMA_VERSION = 5

        /**
         * Snapshots [derived], resolving each detected wiring object back to its [playlist]
         * list index (first occurrence wins). The index maps are built once up front.
         */
        fun of(
            derived: DerivedCatalog,
            playlist: PlaylistCache,
            accountSignature: String,
            contentHash: String,
            savedAt: Instant,
        ): DerivedCatalogCache {
            // putIfAbsent keeps the first position for equal keys. If equal channels sit at
            // positions 3 and 7, both map to 3, and expand later resolves them to the element at
            // 3.
            val vodIndex = HashMap<Channel, Int>(playlist.vodChannels.size * 2)
            playlist.vodChannels.forEachIndexed { i, ch -> vodIndex.putIfAbsent(ch, i) }
            val seriesIndex = HashMap<Series, Int>(playlist.series.size * 2)
            playlist.series.forEachIndexed { i, s -> seriesIndex.putIfAbsent(s, i) }

            // getValue throws when a variant's channel or series is not in the playlist, so
            // derived must come from this playlist. When a group's primary is not among its
            // variants, indexOf gives -1, which is stored as 0, so expand then picks the first
            // variant.
            return DerivedCatalogCache(
                schemaVersion = CURRENT_SCHEMA_VERSION,
                accountSignature = accountSignature,
                contentHash = contentHash,
                savedAt = savedAt,
                vodGroups = derived.vodGroups.map { g ->
                    StoredGroup(
                        id = g.id,
                        title = g.title,
                        primary = g.variants.indexOf(g.primary).coerceAtLeast(0),
                        variants = g.variants.map { v ->
                            StoredVariant(
                                index = vodIndex.getValue(v.channel),
                                language = v.language,
                                filterLanguage = v.filterLanguage,
                                quality = v.quality,
                                qualityRank = v.qualityRank,
                            )
                        },
                    )
                },
                seriesGroups = derived.seriesGroups.map { g ->
                    StoredGroup(
                        id = g.id,
                        title = g.title,
                        primary = g.variants.indexOf(g.primary).coerceAtLeast(0),
                        variants = g.variants.map { v ->
                            StoredVariant(
                                index = seriesIndex.getValue(v.series),
                                language = v.language,
                                filterLanguage = v.filterLanguage,
                                quality = v.quality,
                                qualityRank = v.qualityRank,
                            )
                        },
                    )
                },
                liveChannelLanguage = derived.liveChannelLanguage,
                availableLanguages = derived.availableLanguages,
                liveCategoryLanguages = derived.liveCategoryLanguages,
                vodCategoryLanguages = derived.vodCategoryLanguages,
                seriesCategoryLanguages = derived.seriesCategoryLanguages,
            )
        }
    }
}
