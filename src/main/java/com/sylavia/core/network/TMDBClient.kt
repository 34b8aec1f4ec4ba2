package com.sylavia.core.network

// ── Mapping helpers ─────────────────────────────────────────────────────────

private fun nonEmpty(value: String?): String? {
    // Blank strings, including whitespace-only ones, become null.
    if (value == null) return null
    if (value.isBlank()) return null
    return value
}

/**
 * Keeps the first 15 cast entries in the order given.
 */
private fun mapCast(credits: RawTMDBCredits?): List<TMDBCastMember> =
    (credits?.cast.orEmpty()).take(15).map { member ->
        TMDBCastMember(
            name = member.name,
            character = nonEmpty(member.character),
            profileURL = TMDBClient.imageURL(member.profilePath, "w185")
        )
    }

/**
 * Only YouTube videos. The stable sort puts trailers first in their original order, then keeps 8.
 */
private fun mapVideos(videos: RawTMDBVideos?): List<TMDBVideo> =
    (videos?.results.orEmpty())
        .filter { it.site == "YouTube" }
        .sortedBy { if (it.type == "Trailer") 0 else 1 }
        .take(8)
        .map { video -> TMDBVideo(key = video.key, name = video.name, type = video.type) }

/**
 * Twelve are taken before untitled ones are dropped, so fewer may come back.
 */
private fun mapRecommendations(
    recommendations: RawTMDBRecommendations?,
    title: (RawTMDBRecommendation) -> String?
): List<TMDBRecommendedMovie> =
    (recommendations?.results.orEmpty()).take(12).mapNotNull { recommendation ->
        val movieTitle = nonEmpty(title(recommendation)) ?: return@mapNotNull null
        TMDBRecommendedMovie(
            tmdbId = recommendation.id,
            title = movieTitle,
            posterURL = TMDBClient.imageURL(recommendation.posterPath, "w342")
        )
    }
