/*
 * Drives a QR sign-in exchange with an HTTP account server: one device creates a session and gets
 * an id and secret, another joins with the scanned payload, the creator polls status with that id,
 * and a signed-in device posts an approve or deny decision. Every request runs inside call, given
 * QRLoginException.Network, and its code and body then go through accepted, which throws on
 * non-2xx. create, join and decide share post, while status builds its own GET so it can add the
 * requester-token header.
 */
package com.sylavia.core.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Ktor client for the account server's `api/qr/` flow. */
class QRLoginClient(
    private val http: HttpClient,
    // Setting "sylavia.qr.api" replaces the account server.
    private val baseUrl: String = System.getProperty("sylavia.qr.api", "https://account.musicplayer.example"),
) {
    /** Starts a QR login request and returns its session. */
    suspend fun create(
        role: QRLoginRole,
        deviceName: String?,
        platform: String?,
        accessToken: String?,
    ): QRLoginSession {
        val root = post(
            "api/qr/create",
            buildJsonObject {
                put("role", role.apiName)
                // A null device name or platform is sent as JSON null rather than left out.
                put("label", deviceName)
                put("platform", platform)
            },
            accessToken,
        )
        val id = root["id"]?.jsonPrimitive?.contentOrNull
        val secret = root["secret"]?.jsonPrimitive?.contentOrNull
        // An unparsable timestamp becomes null instead of throwing, so a value like "soon" ends in
        // the Server exception below.
        val expiresAt = root["expiresAt"]?.jsonPrimitive?.contentOrNull
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // This also catches a 2xx reply whose body was not a JSON object, because accepted turns
        // it into an empty object and every field reads as null.
        if (id.isNullOrBlank() || secret.isNullOrBlank() || expiresAt == null) {
            throw QRLoginException.Server
        }
        return QRLoginSession(
            payload = QRLoginPayload(id = id, secret = secret),
            requesterToken = root["requesterToken"]?.jsonPrimitive?.contentOrNull,
            expiresAt = expiresAt,
        )
    }

    /** Joins a QR login request using the scanned payload. */
    suspend fun join(
        payload: QRLoginPayload,
        deviceName: String?,
        platform: String?,
        accessToken: String?,
    ): QRLoginJoin {
        val root = post(
            "api/qr/join",
            buildJsonObject {
                put("id", payload.id)
                put("secret", payload.secret)
                put("label", deviceName)
                put("platform", platform)
            },
            accessToken,
        )
        // The role text must equal an apiName exactly; a missing or unknown value throws Server
        // instead of falling back to a default role.
        val role = root["role"]?.jsonPrimitive?.contentOrNull
            ?.let { raw -> QRLoginRole.entries.firstOrNull { it.apiName == raw } }
            ?: throw QRLoginException.Server
        return QRLoginJoin(
            role = role,
            peer = root["peer"].toPeer(),
            requesterToken = root["requesterToken"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Polls the current state of a QR login request. */
    suspend fun status(
        id: String,
        requesterToken: String?,
        accessToken: String?,
    ): QRLoginStatus {
        val (code, body) = call(QRLoginException.Network) {
            http.get("$baseUrl/api/qr/$id/status") {
                // Blank tokens are treated as absent, so no empty header is sent.
                if (!requesterToken.isNullOrBlank()) {
                    header(HEADER_REQUESTER_TOKEN, requesterToken)
                }
                if (!accessToken.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }
        }
        val root = accepted(code, body)
        // A missing status field yields null and falls to the else branch, so an empty or
        // unparsable body is reported as Server.
        return when (root["status"]?.jsonPrimitive?.contentOrNull) {
            "waiting" -> QRLoginStatus.Waiting
            "joined" -> QRLoginStatus.Joined(root["peer"].toPeer())
            "approved" -> QRLoginStatus.Approved(root["tokenHash"]?.jsonPrimitive?.contentOrNull)
            "consumed" -> QRLoginStatus.Consumed
            "denied" -> QRLoginStatus.Denied
            "expired" -> QRLoginStatus.Expired
            else -> throw QRLoginException.Server
        }
    }

    /** Approves or denies a QR login request. */
    suspend fun decide(id: String, approve: Boolean, accessToken: String?) {
        // The parsed reply is discarded; the call only fails when accepted throws for a non-2xx
        // code.
        post(
            "api/qr/$id/decision",
            buildJsonObject { put("approve", approve) },
            accessToken,
        )
    }

    private suspend fun post(
        path: String,
        body: JsonObject,
        accessToken: String?,
    ): JsonObject {
        val (code, text) = call(QRLoginException.Network) {
            http.post("$baseUrl/$path") {
                contentType(ContentType.Application.Json)
                if (!accessToken.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
                // The JSON object is sent as its string form, with the JSON content type set
                // above.
                setBody(body.toString())
            }
        }
        return accepted(code, text)
    }

    /** Maps a response to its JSON object; an unparsable success body yields an empty object. */
    private fun accepted(code: Int, body: String): JsonObject =
        if (code in 200..299) {
            // A 2xx body that is malformed or not an object, such as a bare array, yields an empty
            // object instead of an error.
            runCatching { accountJson.parseToJsonElement(body).jsonObject }
                .getOrDefault(JsonObject(emptyMap()))
        } else {
            // For example, 410 maps to Expired, 409 to AlreadySignedIn and 500 or 302 to Server.
            throw when (code) {
                401 -> QRLoginException.Unauthorized
                403 -> QRLoginException.InvalidCode
                404, 410 -> QRLoginException.Expired
                409 -> QRLoginException.AlreadySignedIn
                else -> QRLoginException.Server
            }
        }

    private fun JsonElement?.toPeer(): QRLoginPeer? {
        // A non-object peer, such as a plain string, makes jsonObject throw, which is caught here
        // and gives null.
        val peer = runCatching { this?.jsonObject }.getOrNull() ?: return null
        // A peer without a label is dropped entirely, even when platform is present.
        return QRLoginPeer(
            label = peer["label"]?.jsonPrimitive?.contentOrNull ?: return null,
            platform = peer["platform"]?.jsonPrimitive?.contentOrNull,
        )
    }

    private companion object {
        const val HEADER_REQUESTER_TOKEN: String = "X-Requester-Token"
    }
}
