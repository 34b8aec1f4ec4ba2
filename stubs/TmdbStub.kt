// Stand-in for The Movie Database (TMDB) API v3 and its image server, from stubs/data/tmdb.json and
// images/. It checks api_key against the key it was started with (401 otherwise), answers 404 for
// unknown ids and paths, and builds details, finds, searches and rails from its records.
package com.sylavia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TmdbStub(private val apiKey: String) {
    private val data = readData("tmdb.json")
    private val movies = data["movies"]!!.jsonArray.map { it.jsonObject }
    private val shows = data["tv"]!!.jsonArray.map { it.jsonObject }

    internal fun module(app: Application) = with(app) {
        // The size segment is ignored and every file is sent as PNG, unlike the TMDB image server,
        // which scales images to the named size.
        routing {
            get("/3/{path...}") { api(call) }
            get("/t/p/{size}/{file}") { call.respondFileRange(dataFile("images/${call.parameters["file"]}"), ContentType.Image.PNG) }
        }
    }

    private suspend fun api(call: ApplicationCall) {
        val q = call.request.queryParameters
        if (q["api_key"] != apiKey) return call.respondJson(error(7, "Invalid API key: You must be granted a valid key."), HttpStatusCode.Unauthorized)
        val path = call.parameters.getAll("path").orEmpty()
        val appends = q["append_to_response"]?.split(',').orEmpty().toSet()
        val body: JsonElement? = when {
            path == listOf("movie", "top_rated") -> page(movies.sortedByDescending { it.num("vote_average") }, "title")
            path == listOf("tv", "top_rated") -> page(shows.sortedByDescending { it.num("vote_average") }, "name")
            // Any third segment is taken as the time window, where TMDB accepts only day or week.
            path.size == 3 && path[0] == "trending" && path[1] == "movie" -> page(movies.sortedByDescending { it.num("popularity") }, "title")
            path.size == 3 && path[0] == "trending" && path[1] == "tv" -> page(shows.sortedByDescending { it.num("popularity") }, "name")
            path == listOf("search", "tv") -> page(shows.filter { it.str("name")!!.contains(q["query"].orEmpty(), ignoreCase = true) }, "name")
            path == listOf("search", "movie") -> page(movies.filter { it.str("title")!!.contains(q["query"].orEmpty(), ignoreCase = true) }, "title")
            // Only movie and TV results come back, unlike TMDB, which also lists person, episode
            // and season results.
            path.size == 2 && path[0] == "find" && q["external_source"] == "imdb_id" -> buildJsonObject {
                put("movie_results", results(movies.filter { it.str("imdb_id") == path[1] }, "title"))
                put("tv_results", results(shows.filter { it.str("imdb_id") == path[1] }, "name"))
            }
            path.size == 2 && path[0] == "movie" -> movies.byId(path[1])?.let { details(it, appends, movies, "title") }
            path.size == 2 && path[0] == "tv" -> shows.byId(path[1])?.let { details(it, appends, shows, "name") }
            else -> null
        }
        if (body == null) return call.respondJson(error(34, "The resource you requested could not be found."), HttpStatusCode.NotFound)
        call.respondJson(body)
    }

    private fun error(code: Int, message: String) = buildJsonObject {
        put("status_code", code); put("status_message", message); put("success", false)
    }

    private fun JsonObject.num(key: String) = this[key]!!.jsonPrimitive.double
    private fun List<JsonObject>.byId(id: String) = firstOrNull { it["id"]!!.jsonPrimitive.content == id }

    private fun results(items: List<JsonObject>, titleKey: String) = JsonArray(items.map { summary(it, titleKey) })

    private fun summary(item: JsonObject, titleKey: String) = buildJsonObject {
        put("id", item["id"]!!.jsonPrimitive.int); put(titleKey, item.str(titleKey)); put("poster_path", item["poster_path"]!!)
        put("vote_average", item.num("vote_average")); put("popularity", item.num("popularity"))
        put("media_type", if (titleKey == "title") "movie" else "tv")
    }

    private fun page(items: List<JsonObject>, titleKey: String) = buildJsonObject {
        // Every match goes on one page whatever the page parameter, unlike TMDB's 20 results a
        // page.
        put("page", 1); put("results", results(items, titleKey)); put("total_pages", 1); put("total_results", items.size)
    }

    /** A movie or show record with the blocks asked for by append_to_response. */
    private fun details(item: JsonObject, appends: Set<String>, all: List<JsonObject>, titleKey: String) = buildJsonObject {
        // Genre ids here are list positions from 1, not TMDB's fixed genre ids.
        for ((key, value) in item) when (key) {
            "cast", "crew", "videos", "recommendations" -> Unit
            "genres" -> put("genres", JsonArray(value.jsonArray.mapIndexed { i, g -> buildJsonObject { put("id", i + 1); put("name", g) } }))
            "created_by" -> put("created_by", JsonArray(value.jsonArray.map { n -> buildJsonObject { put("name", n) } }))
            else -> put(key, value)
        }
        if ("credits" in appends) put("credits", buildJsonObject {
            put("cast", JsonArray(item["cast"]!!.jsonArray.mapIndexed { i, c -> JsonObject(c.jsonObject + ("order" to JsonPrimitive(i))) }))
            put("crew", item["crew"]!!)
        })
        if ("videos" in appends) put("videos", buildJsonObject { put("results", item["videos"]!!) })
        if ("recommendations" in appends) {
            val ids = item["recommendations"]!!.jsonArray.map { it.jsonPrimitive.content }
            put("recommendations", page(ids.mapNotNull { all.byId(it) }, titleKey))
        }
    }
}
