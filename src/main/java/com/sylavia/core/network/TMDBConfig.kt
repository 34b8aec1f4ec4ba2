package com.sylavia.core.network

object TMDBConfig {
    /**
     * A const, so its value is inlined into every use at compile time.
     */
    const val API_KEY = "YOUR_TMDB_API_KEY"

    /** Still image of a trailer (a YouTube key); the base reads the setting `sylavia.video.thumbs`. */
    fun videoThumbnailURL(key: String): String =
        System.getProperty("sylavia.video.thumbs", "https://img.youtube.com/vi/") + key + "/hqdefault.jpg"
}
