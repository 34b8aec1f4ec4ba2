/*
 * Decodes one raw TV show JSON with lenientJson and maps it through toDetails. This single sample
 * covers blank-to-null, first-value picking, list caps, video and recommendation filters, and
 * image URL building.
 */
package com.sylavia.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TMDBMappingTest {
    @Test
    fun tvShowMapsCastVideosRecommendationsAndCreators() {
        // Twenty cast members, the first with a blank character name, so both the cap and the
        // blank handling show.
        val cast = (1..20).joinToString(",") { """{"name":"Actor $it","character":"${if (it == 1) " " else "Role $it"}","profile_path":"/p$it.jpg"}""" }
        val raw = lenientJson.decodeFromString(RawTMDBTVShow.serializer(), """{"name":"Show","overview":" ","episode_run_time":[42,50],
            "genres":[{"name":"Drama"}],"created_by":[{"name":"A"},{"name":"B"}],"credits":{"cast":[$cast]},
            "videos":{"results":[{"key":"v1","name":"Clip","site":"YouTube","type":"Clip"},{"key":"v2","name":"T","site":"Vimeo","type":"Trailer"},
                {"key":"v3","name":"Trailer","site":"YouTube","type":"Trailer"}]},
            "recommendations":{"results":[{"id":5,"name":"Other","poster_path":"/o.jpg"},{"id":6,"title":"Movie title only"}]}}""")
        val details = raw.toDetails()
        assertEquals("Show", details.title)
        // A blank overview maps to null.
        assertNull(details.overview)
        // The first run time is taken: 42 from [42, 50].
        assertEquals(42, details.episodeRuntimeMinutes)
        assertEquals("A, B", details.creator)
        // Cast is cut to the first 15 of the 20.
        assertEquals(15, details.cast.size)
        assertNull(details.cast[0].character)
        assertEquals(TMDBClient.imageURL("/p2.jpg", "w185"), details.cast[1].profileURL)
        // The Vimeo video is dropped, and the YouTube trailer v3 is placed before the clip v1 even
        // though it comes later in the input.
        assertEquals(listOf("v3", "v1"), details.videos.map { it.key })
        // The recommendation with a title but no name is dropped, leaving only id 5.
        assertEquals(listOf(5), details.recommendations.map { it.id })
        // Recommendation posters use the w342 size.
        assertEquals(TMDBClient.imageURL("/o.jpg", "w342"), details.recommendations[0].posterURL)
    }
}
