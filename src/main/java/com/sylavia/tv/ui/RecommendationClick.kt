package com.sylavia.tv.ui

import com.sylavia.core.network.TMDBRecommendedMovie

/**
 * Click handler that passes the movie's title, not an id, to onSelect.
 */
internal class RecommendationClick(private val onSelect: (String) -> Unit, private val movie: TMDBRecommendedMovie) : () -> Unit {
    override fun invoke() {
        onSelect(movie.title)
    }
}
