package com.sylavia.presentation

import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.catalog.VODVariant

/**
 * What the player opens: one stream of a profile, with the other qualities of the same content
 * and, for a series episode, the episodes to move between. [qualityChoiceKey] names the live
 * group whose chosen version is remembered when the viewer switches quality.
 */
data class PlayerRequest(
    val contentId: String,
    val title: String,
    val streamURL: String,
    val profileId: String,
    val resumable: Boolean,
    val season: Int? = null,
    val episodeNumber: Int? = null,
    val qualityVariants: List<QualityVariantItem>? = null,
    val seriesEpisodes: List<EpisodeNavItem>? = null,
    val seriesId: String? = null,
    val seriesTitle: String? = null,
    val posterURL: String? = null,
    val qualityChoiceKey: String? = null,
) {
    companion object {
        /** Plays [variant] of a film; the other qualities offered are those in the same language. */
        fun forMovie(group: VODGroup, variant: VODVariant, profileId: String): PlayerRequest =
            PlayerRequest(
                contentId = variant.channel.id,
                title = group.title,
                streamURL = variant.channel.streamURL,
                profileId = profileId,
                resumable = true,
                qualityVariants = group.qualitiesOf(variant.language).map {
                    QualityVariantItem(it.channel.id, it.channel.streamURL, it.quality, it.qualityRank)
                },
                posterURL = variant.channel.logoURL,
            )
    }
}
