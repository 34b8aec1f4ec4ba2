// Stand-in for Supabase Realtime (/realtime/v1/websocket, Phoenix channel protocol vsn 1.0.0 as
// supabase-kt's Realtime speaks it): phx_join with a postgres_changes config gets an ok reply with
// server ids, heartbeats and leaves are answered, and every insert, update or delete that
// SupabaseStub makes is pushed as postgres_changes to each channel whose config and filter match a
// row of the channel's user (row level security).
package com.sylavia.stubs

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Keeps each socket's channel joins and pushes published row changes to the joins that match.
 * Unlike Supabase Realtime, only the public schema matches, and filters know only eq, neq, is and
 * in: is is not a Realtime operator, and gt, lt and the like never match. Delete events are
 * filtered here as well. They carry the whole old row, not only its primary key as under row level
 * security. Every column is reported as text.
 */
internal class RealtimeHub(private val userIdOf: (String?) -> String?) {
    private class Join(val socket: WebSocketSession, val topic: String, @Volatile var userId: String?, val changes: List<JsonObject>)

    private val joins = CopyOnWriteArrayList<Join>()
    private val nextId = AtomicLong(1)

    suspend fun serve(socket: DefaultWebSocketServerSession) {
        try {
            for (frame in socket.incoming) {
                val msg = (frame as? Frame.Text)?.let { runCatching { stubJson.parseToJsonElement(it.readText()).jsonObject }.getOrNull() } ?: continue
                val topic = msg.str("topic") ?: continue
                val ref = msg["ref"] ?: JsonNull
                val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
                val response: JsonObject = when (msg.str("event")) {
                    "phx_join" -> {
                        joins.removeIf { it.socket == socket && it.topic == topic }
                        val configs = (payload["config"] as? JsonObject)?.get("postgres_changes")?.jsonArray.orEmpty()
                        val changes = configs.map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(nextId.getAndIncrement()))) }
                        joins += Join(socket, topic, userIdOf(payload.str("access_token")), changes)
                        buildJsonObject { put("postgres_changes", JsonArray(changes)) }
                    }
                    "access_token" -> {
                        joins.filter { it.socket == socket && it.topic == topic }.forEach { it.userId = userIdOf(payload.str("access_token")) }
                        JsonObject(emptyMap())
                    }
                    "phx_leave" -> {
                        joins.removeIf { it.socket == socket && it.topic == topic }
                        JsonObject(emptyMap())
                    }
                    else -> JsonObject(emptyMap()) // heartbeat, broadcast, presence: acknowledged
                }
                send(socket, topic, "phx_reply", buildJsonObject { put("status", "ok"); put("response", response) }, ref)
            }
        } finally {
            joins.removeIf { it.socket == socket }
        }
    }

    /** Pushes one row change of [table] (type INSERT, UPDATE or DELETE) to every matching channel. */
    suspend fun publish(table: String, type: String, record: JsonObject?, oldRecord: JsonObject?) {
        val row = record ?: oldRecord ?: return
        for (join in joins) {
            if (join.userId == null || row.str("user_id") != join.userId) continue
            val ids = join.changes.filter { c ->
                c.str("schema") == "public" && c.str("table").let { it == null || it == "*" || it == table } &&
                    c.str("event").let { it == "*" || it == type } &&
                    c.str("filter").let { f -> f == null || cellMatches(row, f.substringBefore('='), f.substringAfter('=')) == true }
            }.map { it["id"]!! }
            if (ids.isEmpty()) continue
            val data = buildJsonObject {
                put("schema", "public"); put("table", table); put("commit_timestamp", Clock.System.now().toString()); put("type", type)
                record?.let { put("record", it) }
                oldRecord?.let { put("old_record", it) }
                put("columns", JsonArray(row.keys.map { buildJsonObject { put("name", it); put("type", "text") } }))
                put("errors", JsonNull)
            }
            runCatching { send(join.socket, join.topic, "postgres_changes", buildJsonObject { put("ids", JsonArray(ids)); put("data", data) }, JsonNull) }
        }
    }

    private suspend fun send(socket: WebSocketSession, topic: String, event: String, payload: JsonObject, ref: JsonElement) {
        val message = buildJsonObject { put("topic", topic); put("event", event); put("payload", payload); put("ref", ref) }
        socket.send(Frame.Text(message.toString()))
    }
}
