package com.sylavia.core.catalog

import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel

/**
 * Collapses a provider's repeated live channels into one row per distinct
 * channel. Different versions stay separate; the same channel repeated across
 * qualities collapses.
 *
 * The group key is the parser's [LiveNameInfo.groupingKey], refined by the
 * channel's region (from its name, or else from its category's name) and
 * language. The visible label is the cleaned name of the first channel in the group.
 */
object LiveChannelGrouper {

    fun group(
        channels: List<Channel>,
        categories: List<Category> = emptyList(),
    ): List<LiveChannelGroup> {
        // First region found per category id wins.
        val categoryRegion = buildMap {
            for (category in categories) {
                val region = LiveChannelNameParser.parse(category.name).region
                if (region == null || containsKey(category.id)) continue
                put(category.id, region)
            }
        }

        data class Acc(
            val title: String,
            val version: String?,
            val variants: MutableList<LiveVariant> = mutableListOf(),
        )

        val order = LinkedHashMap<String, Acc>()
        for (channel in channels) {
            val parsed = LiveChannelNameParser.parse(channel.name)
            val region = parsed.region ?: categoryRegion[channel.categoryId]
            val version = listOfNotNull(region, parsed.language).distinct().joinToString("").ifEmpty { null }
            val key = if (version == null) parsed.groupingKey else "${parsed.groupingKey}|${foldDiacriticsAndCase(version)}"
            // Use the first channel's own cleaned name and version as the group's label.
            val acc = order.getOrPut(key) { Acc(parsed.title, version) }
            acc.variants += LiveVariant(channel, parsed.quality, parsed.qualityRank, parsed.isBackup)
        }

        return order.map { (key, acc) -> LiveChannelGroup(key, acc.title, acc.version, acc.variants) }
    }

    /** Orders a group's variants so the best plays on tap: non-backup first, then by quality preference. */
    fun preferredOrder(variants: List<LiveVariant>): List<LiveVariant> =
        variants.sortedWith(
            compareBy<LiveVariant>({ it.isBackup }, { StreamQuality.preference(it.qualityRank) }),
        )
}
