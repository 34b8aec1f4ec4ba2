// Shared plumbing of the stand-ins in stubs/: a ktor CIO server on a free 127.0.0.1 port, the data
// folder (stubs/data), JSON replies and file replies that honour HTTP Range requests.
package com.sylavia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal val stubJson = Json { ignoreUnknownKeys = true }

/** The data folder; the setting `sylavia.stubs.data` moves it (default: stubs/data of the working folder). */
internal fun dataFile(name: String): File = File(System.getProperty("sylavia.stubs.data", "stubs/data"), name)

internal fun readData(name: String): JsonObject = stubJson.parseToJsonElement(dataFile(name).readText()).jsonObject

/** Starts [module] on a free port of 127.0.0.1 and returns the server with its base URL. */
internal fun startServer(module: Application.() -> Unit): Pair<EmbeddedServer<*, *>, String> {
    val server = embeddedServer(CIO, port = 0, host = "127.0.0.1", module = module).start(wait = false)
    val port = runBlocking { server.engine.resolvedConnectors().first().port }
    return server to "http://127.0.0.1:$port"
}

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** The request body as a JSON object; an empty or broken body reads as an empty object. */
internal suspend fun ApplicationCall.receiveJsonObject(): JsonObject =
    runCatching { stubJson.parseToJsonElement(receiveText()).jsonObject }.getOrDefault(JsonObject(emptyMap()))

/** The base URL the client used to reach this server (its Host header). */
internal val ApplicationCall.clientBase: String get() = "http://${request.headers[HttpHeaders.Host]}"

/** The bearer token of the Authorization header, if any. */
internal val ApplicationCall.bearer: String?
    get() = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

/** Sends [file], or the part of it named by a `Range: bytes=a-b` header (206). */
internal suspend fun ApplicationCall.respondFileRange(file: File, type: ContentType) {
    if (!file.isFile) return respond(HttpStatusCode.NotFound)
    val bytes = file.readBytes()
    response.header(HttpHeaders.AcceptRanges, "bytes")
    val spec = request.headers[HttpHeaders.Range]?.removePrefix("bytes=")?.substringBefore(',')?.trim()
        ?: return respondBytes(bytes, type)
    val first = spec.substringBefore('-').toIntOrNull()
    val last = spec.substringAfter('-').toIntOrNull()
    val range = when {
        first == null && last != null -> (bytes.size - last).coerceAtLeast(0) until bytes.size
        first != null -> first..minOf(last ?: bytes.lastIndex, bytes.lastIndex)
        else -> IntRange.EMPTY
    }
    if (range.isEmpty() || range.first >= bytes.size) {
        response.header(HttpHeaders.ContentRange, "bytes */${bytes.size}")
        return respond(HttpStatusCode.RequestedRangeNotSatisfiable)
    }
    response.header(HttpHeaders.ContentRange, "bytes ${range.first}-${range.last}/${bytes.size}")
    respondBytes(bytes.copyOfRange(range.first, range.last + 1), type, HttpStatusCode.PartialContent)
}
