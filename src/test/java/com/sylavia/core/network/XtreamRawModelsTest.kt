/*
 * Feeds hand-written JSON into the parsers for Xtream VOD info, series info and short guide
 * listings, with no network involved. The samples pin down fallback rules, coercion between JSON
 * types and time zone handling.
 */
package com.sylavia.core.network

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XtreamRawModelsTest {
    /**
     * Parses the raw text into a JsonElement, which is the input every parser here takes.
     */
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun vodInfoReadsFallbacksArraysAndRelativeImages() {
        val details = parseVODInfo(json("""{"info":{"movie_image":"/poster.jpg","backdrop_path":["http://b/1.jpg","http://b/2.jpg"],
            "description":"A plot","cast":["Ann"," ","Bob"],"genre":"Drama","rating":7.5,"duration_secs":"5400","imdb_id":" ","tmdb_id":603}}"""))
        // A cover path starting with "/" is resolved on the TMDB image base at the original size.
        assertEquals(TMDBClient.imageURL("/poster.jpg", "original"), details.coverURL)
        // When backdrop_path is an array, its first entry is used.
        assertEquals("http://b/1.jpg", details.backdropURL)
        assertEquals("A plot", details.plot)
        // A cast given as an array is joined with ", " after blank entries are dropped.
        assertEquals("Ann, Bob", details.cast)
        // A numeric rating becomes the string "7.5", and the duration string becomes the Int 5400,
        // so either JSON type is accepted.
        assertEquals("7.5", details.rating)
        assertEquals(5400, details.durationSeconds)
        // A blank imdb_id becomes null, and the numeric tmdb_id 603 becomes "603".
        assertNull(details.imdbId)
        assertEquals("603", details.tmdbId)
        // A top-level array instead of an object yields empty details rather than throwing.
        assertNull(parseVODInfo(json("[]")).plot)
    }

    @Test
    fun seriesInfoBuildsEpisodeUrlsAndDropsIncompleteEpisodes() {
        // Short credential values keep the expected URLs easy to read.
        val credentials = XtreamCredentials("h", 8080, "u", "p")
        val (details, episodes) = parseSeriesInfo(json("""{"info":{"cover":"http://c.jpg","plot":"P","tmdb":"1399"},
            "episodes":{"1":[{"id":11,"container_extension":"mkv","title":"E1","season":1,"episode_num":"1","info":{"movie_image":"http://t.jpg"}},
                             {"id":12,"title":"no ext"}],
                        "2":[{"id":"21","container_extension":"mp4","season":2,"episode_num":1}]}}"""), "s9", credentials)
        assertEquals("http://c.jpg", details.coverURL)
        assertEquals("1399", details.tmdbId)
        // Episode 12 has no container extension, so no URL can be built and it is dropped; an id
        // given as a number or as a string becomes a string either way.
        assertEquals(listOf("11", "21"), episodes.map { it.id })
        // The URL is built from the credentials' host and port, then /series/, user, password, and
        // the episode id with its extension.
        assertEquals("http://h:8080/series/u/p/11.mkv", episodes[0].streamURL)
        // seriesId comes from the argument, not from the JSON.
        assertEquals("s9", episodes[0].seriesId)
        assertEquals(2, episodes[1].season)
        // The thumbnail is read from the episode's nested info.movie_image.
        assertEquals("http://t.jpg", episodes[0].thumbnailURL)
    }

    @Test
    fun shortEpgDecodesBase64TitlesInTheGivenZone() {
        // A fixed zone, so the local times in the listings map to known instants.
        val zone = TimeZone.of("Europe/Paris")
        val programs = parseShortEPG(json("""{"epg_listings":[
            {"id":"1","channel_id":"c","title":"Sm91cm5hbA==","start":"2026-01-02 20:00:00","end":"2026-01-02 21:00:00"},
            {"id":"2","title":"not base64!","start":"2026-01-02 21:00:00","end":"2026-01-02 22:00:00"},
            {"title":"bm8gaWQ=","start":"2026-01-02 22:00:00","end":"2026-01-02 23:00:00"}]}"""), zone)
        // A valid base64 title is decoded, a title that is not base64 is kept as is, and the entry
        // without an id is dropped.
        assertEquals(listOf("Journal", "not base64!"), programs.map { it.title })
        // Start times are read as local time in the given zone.
        assertEquals(LocalDateTime(2026, 1, 2, 20, 0).toInstant(zone), programs[0].start)
        // A missing channel_id becomes an empty string.
        assertEquals("", programs[1].channelId)
    }
}
