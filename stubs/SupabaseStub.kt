// Stand-in for the Supabase project: a plain stand-in for its sign-in service (GoTrue /auth/v1:
// users with passwords in memory, seeded from stubs/data/users.json) and a working replacement for
// its tables (PostgREST /rest/v1, rows kept in memory, each request scoped to its bearer's user,
// subscriptions read-only for clients) and their change feed (RealtimeHub on /realtime/v1/websocket).
// Every request must carry the project key it was started with (apikey header or query).
package com.sylavia.stubs

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Keeps users, tokens and rows in maps owned by this object. It checks each bearer only by looking
 * it up among the tokens it issued itself, so a token from any other server is rejected, even a
 * validly signed one. The tables start empty each time the object is created.
 */
class SupabaseStub(val anonKey: String) {
    internal class User(val id: String, var email: String, var password: String, var metadata: JsonObject, val createdAt: Instant)
    private class Token(val userId: String, val sessionId: String, val expiresAt: Long)

    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, Token>()
    private val magicLinks = ConcurrentHashMap<String, String>()
    private val usedLinks = ConcurrentHashMap.newKeySet<String>()
    private val tables = TABLE_KEYS.keys.associateWith { mutableListOf<JsonObject>() }
    internal val realtime = RealtimeHub(::userIdOf)

    init {
        for (u in readData("users.json")["supabase"]!!.jsonArray.map { it.jsonObject }) {
            val email = u.str("email")!!
            // User ids come from the email, so a seeded user keeps the same id on every run,
            // whereas GoTrue gives random ids.
            val id = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
            users[id] = User(id, email, u.str("password")!!, u["user_metadata"]!!.jsonObject, Clock.System.now())
        }
    }

    /** The id of the user an access token was issued to, while it is valid. */
    fun userIdOf(accessToken: String?): String? =
        accessToken?.let { accessTokens[it] }?.takeIf { it.expiresAt > Clock.System.now().epochSeconds }?.userId

    /** The id of the user with [email], if any. */
    fun userIdByEmail(email: String): String? = users.values.firstOrNull { it.email == email.lowercase() }?.id

    /** Mints a one-use magic-link token_hash for [userId] (the QR service's approval). */
    internal fun mintMagicLink(userId: String): String = randomHex(20).also { magicLinks[it] = userId }

    internal fun magicLinkUsed(hash: String): Boolean = hash in usedLinks

    /** The rows of [table] that belong to [userId]. */
    internal fun rowsOf(table: String, userId: String): List<JsonObject> =
        synchronized(tables) { tables[table]!!.filter { it.str("user_id") == userId } }

    /**
     * Test code only: writes (or replaces) the subscriptions row of [userId], as the payment
     * provider's webhook would on the real server. Clients cannot write this table, and no stand-in calls this.
     */
    fun writeSubscriptionForTest(
        userId: String,
        plan: String,
        status: String = "active",
        expiresAt: Instant? = null,
        stripeCustomerId: String? = null,
    ) {
        val row = buildJsonObject {
            put("user_id", userId); put("plan", plan); put("status", status); put("expires_at", expiresAt?.toString())
            put("source", if (stripeCustomerId != null) "stripe" else "manual"); put("stripe_customer_id", stripeCustomerId)
        }
        val old = synchronized(tables) {
            val rows = tables["subscriptions"]!!
            rows.firstOrNull { it.str("user_id") == userId }.also { rows.remove(it); rows.add(row) }
        }
        runBlocking { realtime.publish("subscriptions", if (old == null) "INSERT" else "UPDATE", row, old) }
    }

    internal fun module(app: Application) = with(app) {
        install(WebSockets)
        intercept(ApplicationCallPipeline.Plugins) {
            val key = context.request.headers["apikey"] ?: context.request.queryParameters["apikey"]
            // Only this one key passes. There is no service role key here, which Supabase accepts
            // and which bypasses row level security.
            if (key != anonKey) {
                context.respondJson(buildJsonObject { put("message", "Invalid API key") }, HttpStatusCode.Unauthorized)
                finish()
            }
        }
        routing {
            post("/auth/v1/signup") { signUp(call) }
            post("/auth/v1/token") { token(call) }
            post("/auth/v1/verify") { verify(call) }
            get("/auth/v1/user") { call.withUser { call.respondJson(it.toJson()) } }
            put("/auth/v1/user") { call.withUser { updateUser(call, it) } }
            post("/auth/v1/logout") { logout(call) }
            get("/rest/v1/{table}") { rest(call) }
            post("/rest/v1/{table}") { rest(call) }
            patch("/rest/v1/{table}") { rest(call) }
            delete("/rest/v1/{table}") { rest(call) }
            webSocket("/realtime/v1/websocket") { realtime.serve(this) }
        }
    }

    // region Auth

    private suspend fun ApplicationCall.authError(status: HttpStatusCode, code: String, message: String, extra: JsonObject? = null) =
        respondJson(JsonObject(mapOf("code" to JsonPrimitive(status.value), "error_code" to JsonPrimitive(code), "msg" to JsonPrimitive(message)) + extra.orEmpty()), status)

    private suspend fun ApplicationCall.withUser(block: suspend (User) -> Unit) {
        val user = userIdOf(bearer)?.let(users::get)
            ?: return authError(HttpStatusCode.Forbidden, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        block(user)
    }

    private fun User.toJson() = buildJsonObject {
        put("id", id); put("aud", "authenticated"); put("role", "authenticated"); put("email", email)
        put("email_confirmed_at", createdAt.toString()); put("confirmed_at", createdAt.toString())
        put("created_at", createdAt.toString()); put("updated_at", Clock.System.now().toString())
        put("app_metadata", buildJsonObject { put("provider", "email"); put("providers", buildJsonArray { add(JsonPrimitive("email")) }) })
        put("user_metadata", metadata); put("identities", JsonArray(emptyList()))
    }

    private fun session(user: User, sessionId: String = UUID.randomUUID().toString()): JsonObject {
        val now = Clock.System.now().epochSeconds
        val exp = now + 3600
        fun b64(o: JsonObject) = Base64.getEncoder().encodeToString(o.toString().toByteArray())
        val claims = buildJsonObject {
            put("sub", user.id); put("email", user.email); put("role", "authenticated"); put("aud", "authenticated")
            put("session_id", sessionId); put("iat", now); put("exp", exp)
        }
        // The third part is random hex, not an HMAC of the first two, so a client can read the
        // claims but no JWT library will verify the signature.
        val access = b64(buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }) + "." + b64(claims) + "." + randomHex(16)
        val refresh = randomHex(12)
        accessTokens[access] = Token(user.id, sessionId, exp)
        refreshTokens[refresh] = Token(user.id, sessionId, Long.MAX_VALUE)
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600); put("expires_at", exp)
            put("refresh_token", refresh); put("user", user.toJson())
        }
    }

    /**
     * Every sign-up is confirmed and signed in at once, which GoTrue does only when email
     * confirmation is off.
     */
    private suspend fun signUp(call: ApplicationCall) {
        val body = call.receiveJsonObject()
        val email = body.str("email")?.trim()?.lowercase()
        val password = body.str("password")
        when {
            email.isNullOrEmpty() || !email.contains('@') || password == null ->
                call.authError(HttpStatusCode.BadRequest, "validation_failed", "Signup requires a valid email and password")
            password.length < 6 -> call.weakPassword()
            users.values.any { it.email == email } ->
                call.authError(HttpStatusCode.UnprocessableEntity, "user_already_exists", "User already registered")
            else -> {
                val user = User(UUID.randomUUID().toString(), email, password, body["data"] as? JsonObject ?: JsonObject(emptyMap()), Clock.System.now())
                users[user.id] = user
                call.respondJson(session(user))
            }
        }
    }

    private suspend fun ApplicationCall.weakPassword() = authError(
        HttpStatusCode.UnprocessableEntity, "weak_password", "Password should be at least 6 characters.",
        buildJsonObject { put("weak_password", buildJsonObject { put("reasons", buildJsonArray { add(JsonPrimitive("length")) }) }) },
    )

    private suspend fun token(call: ApplicationCall) {
        val body = call.receiveJsonObject()
        when (call.request.queryParameters["grant_type"]) {
            "password" -> {
                val user = users.values.firstOrNull { it.email == body.str("email")?.lowercase() && it.password == body.str("password") }
                    ?: return call.authError(HttpStatusCode.BadRequest, "invalid_credentials", "Invalid login credentials")
                call.respondJson(session(user))
            }
            "refresh_token" -> {
                // Refresh tokens rotate: the one used is spent.
                val old = refreshTokens.remove(body.str("refresh_token") ?: "")
                // A spent refresh token fails at once here, while GoTrue by default still accepts
                // it for a short reuse interval.
                val user = old?.let { users[it.userId] }
                    ?: return call.authError(HttpStatusCode.BadRequest, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                call.respondJson(session(user, old.sessionId))
            }
            else -> call.authError(HttpStatusCode.BadRequest, "unsupported_grant_type", "unsupported grant type")
        }
    }

    private suspend fun verify(call: ApplicationCall) {
        val body = call.receiveJsonObject()
        val hash = body.str("token_hash")
        // Only magiclink and email links with a token_hash verify. GoTrue also takes an email plus
        // a one-time code, and other types such as signup or recovery.
        val userId = if (body.str("type") in setOf("magiclink", "email") && hash != null) magicLinks.remove(hash) else null
        val user = userId?.let(users::get)
            ?: return call.authError(HttpStatusCode.Forbidden, "otp_expired", "Email link is invalid or has expired")
        usedLinks += hash!!
        call.respondJson(session(user))
    }

    private suspend fun updateUser(call: ApplicationCall, user: User) {
        val body = call.receiveJsonObject()
        val email = (body["email"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.lowercase()
        val password = (body["password"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        when {
            email != null && users.values.any { it.email == email && it.id != user.id } ->
                return call.authError(HttpStatusCode.UnprocessableEntity, "email_exists", "A user with this email address has already been registered")
            password != null && password.length < 6 -> return call.weakPassword()
        }
        // A new email applies at once, without the confirmation GoTrue asks for by default.
        synchronized(user) {
            email?.let { user.email = it }
            password?.let { user.password = it }
            (body["data"] as? JsonObject)?.let { user.metadata = JsonObject(user.metadata + it) }
        }
        call.respondJson(user.toJson())
    }

    private suspend fun logout(call: ApplicationCall) {
        val token = accessTokens[call.bearer ?: ""]
            ?: return call.authError(HttpStatusCode.Forbidden, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        val spent: (Token) -> Boolean = when (call.request.queryParameters["scope"] ?: "global") {
            "local" -> { t -> t.sessionId == token.sessionId }
            "others" -> { t -> t.userId == token.userId && t.sessionId != token.sessionId }
            else -> { t -> t.userId == token.userId }
        }
        // Removing the access tokens makes them fail at once. With Supabase, a signed-out access
        // token stays usable until it expires, since only its refresh token is revoked.
        accessTokens.values.removeIf(spent)
        refreshTokens.values.removeIf(spent)
        call.respond(HttpStatusCode.NoContent)
    }

    // endregion

    // region REST (PostgREST)

    private suspend fun ApplicationCall.pgError(status: HttpStatusCode, code: String, message: String) =
        respondJson(buildJsonObject { put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull) }, status)

    private suspend fun rest(call: ApplicationCall) {
        val table = call.parameters["table"]!!
        val key = TABLE_KEYS[table] ?: return call.pgError(HttpStatusCode.NotFound, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        // Row level security: a request sees only the rows of its bearer's user (none for the anonymous key).
        val uid = userIdOf(call.bearer)
        val q = call.request.queryParameters
        val filters = q.names().filter { it !in RESERVED_PARAMS }.map { it to q[it]!! }
        // Only eq, neq, is and in are known here. A filter such as gt, lt, like or or gets a 400,
        // although PostgREST accepts it.
        if (filters.any { (col, expr) -> cellMatches(JsonObject(emptyMap()), col, expr) == null }) {
            return call.pgError(HttpStatusCode.BadRequest, "PGRST100", "failed to parse filter")
        }
        val prefer = call.request.headers["Prefer"]?.split(',')?.map { it.trim() }.orEmpty()
        val returnRows = "return=representation" in prefer
        val method = call.request.httpMethod
        if (method != HttpMethod.Get && table == "subscriptions") {
            return call.pgError(HttpStatusCode.Forbidden, "42501", "permission denied for table subscriptions")
        }
        val rows = tables[table]!!
        fun visible(row: JsonObject) = uid != null && row.str("user_id") == uid && filters.all { (c, e) -> cellMatches(row, c, e) == true }
        val changes = mutableListOf<Triple<String, JsonObject?, JsonObject?>>()
        val result: List<JsonObject>
        when (method) {
            HttpMethod.Get -> result = select(synchronized(tables) { rows.filter(::visible) }, q["order"], q["select"]).let { sel ->
                sel.drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
            }
            HttpMethod.Post -> {
                if (uid == null) return call.pgError(HttpStatusCode.Unauthorized, "42501", "new row violates row-level security policy for table \"$table\"")
                val body = runCatching { stubJson.parseToJsonElement(call.receiveText()) }.getOrNull()
                val incoming = (body as? JsonArray ?: JsonArray(listOfNotNull(body as? JsonObject))).map { row ->
                    val obj = row as? JsonObject ?: return call.pgError(HttpStatusCode.BadRequest, "PGRST102", "All object keys must match")
                    if (obj["user_id"] == null || obj["user_id"] is JsonNull) JsonObject(obj + ("user_id" to JsonPrimitive(uid))) else obj
                }
                if (incoming.any { it.str("user_id") != uid }) {
                    return call.pgError(HttpStatusCode.Forbidden, "42501", "new row violates row-level security policy for table \"$table\"")
                }
                val resolution = prefer.firstOrNull { it.startsWith("resolution=") }?.substringAfter('=')
                val conflict = q["on_conflict"]?.split(',') ?: key
                result = synchronized(tables) {
                    val same = { a: JsonObject, b: JsonObject -> conflict.all { a.str(it) == b.str(it) } }
                    if (resolution == null && incoming.any { r -> rows.any { same(it, r) } }) null else incoming.mapNotNull { r ->
                        val existing = rows.firstOrNull { same(it, r) }
                        when {
                            existing == null -> r.also { rows += it; changes += Triple("INSERT", it, null) }
                            resolution == "ignore-duplicates" -> null
                            else -> JsonObject(existing + r).also { rows[rows.indexOf(existing)] = it; changes += Triple("UPDATE", it, existing) }
                        }
                    }
                } ?: return call.pgError(HttpStatusCode.Conflict, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
            }
            HttpMethod.Patch -> {
                val patch = call.receiveJsonObject()
                if (patch.str("user_id").let { it != null && it != uid }) {
                    return call.pgError(HttpStatusCode.Forbidden, "42501", "new row violates row-level security policy for table \"$table\"")
                }
                result = synchronized(tables) {
                    rows.filter(::visible).map { old -> JsonObject(old + patch).also { rows[rows.indexOf(old)] = it; changes += Triple("UPDATE", it, old) } }
                }
            }
            HttpMethod.Delete -> result = synchronized(tables) {
                rows.filter(::visible).onEach { rows.remove(it); changes += Triple("DELETE", null, it) }
            }
            else -> return call.respond(HttpStatusCode.MethodNotAllowed)
        }
        for ((type, record, old) in changes) realtime.publish(table, type, record, old)
        when {
            // No Content-Range header is sent and a Prefer count is ignored, unlike PostgREST.
            method == HttpMethod.Get || returnRows -> call.respondJson(JsonArray(result), if (method == HttpMethod.Post) HttpStatusCode.Created else HttpStatusCode.OK)
            method == HttpMethod.Post -> call.respond(HttpStatusCode.Created)
            else -> call.respond(HttpStatusCode.NoContent)
        }
    }

    /** Applies `order=col.asc|desc[.nullsfirst|.nullslast],…` and `select=*|col,…`. */
    private fun select(rows: List<JsonObject>, order: String?, columns: String?): List<JsonObject> {
        var sorted = rows
        for (term in order?.split(',').orEmpty().reversed()) {
            val parts = term.split('.')
            val desc = parts.getOrNull(1) == "desc"
            val nullsFirst = parts.getOrNull(2) == "nullsfirst"
            sorted = sorted.sortedWith { a, b ->
                val x = a.str(parts[0]); val y = b.str(parts[0])
                when {
                    // Nulls sort last in both directions unless nullsfirst is given, whereas
                    // PostgreSQL puts them first for desc by default.
                    x == null || y == null -> if (x == y) 0 else if ((x == null) == nullsFirst) -1 else 1
                    else -> compareCells(x, y).let { if (desc) -it else it }
                }
            }
        }
        // Only plain column names are kept. Aliases, casts and embedded resources are not
        // understood, so such an entry matches no key and is dropped.
        val wanted = columns?.split(',')?.map { it.trim() }?.takeUnless { "*" in it } ?: return sorted
        return sorted.map { row -> JsonObject(row.filterKeys { it in wanted }) }
    }

    private fun compareCells(x: String, y: String): Int {
        val nx = x.toDoubleOrNull(); val ny = y.toDoubleOrNull()
        if (nx != null && ny != null) return nx.compareTo(ny)
        val tx = runCatching { Instant.parse(x) }.getOrNull(); val ty = runCatching { Instant.parse(y) }.getOrNull()
        return if (tx != null && ty != null) tx.compareTo(ty) else x.compareTo(y)
    }

    // endregion

    private companion object {
        /** Each table's key: the conflict target of an upsert without on_conflict. */
        val TABLE_KEYS = mapOf(
            "iptv_sources" to listOf("user_id", "id"),
            "profiles" to listOf("user_id", "id"),
            "favorites" to listOf("user_id", "profile_id", "content_id"),
            "watch_later" to listOf("user_id", "profile_id", "content_id"),
            "watch_progress" to listOf("user_id", "profile_id", "id"),
            "devices" to listOf("user_id", "id"),
            "subscriptions" to listOf("user_id"),
        )
        val RESERVED_PARAMS = setOf("select", "order", "limit", "offset", "columns", "on_conflict", "apikey")
        val random = SecureRandom()
        fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}

/**
 * Whether [row]'s [column] passes the PostgREST filter [expr] (`eq.x`, `neq.x`, `is.null|true|false`,
 * `in.(a,b)`); null for an operator it does not know.
 */
internal fun cellMatches(row: JsonObject, column: String, expr: String): Boolean? {
    val value = expr.substringAfter('.')
    val cell = (row[column] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    return when (expr.substringBefore('.')) {
        "eq" -> cell == value
        "neq" -> cell != value
        "is" -> when (value) { "null" -> cell == null; "true", "false" -> cell == value; else -> null }
        "in" -> cell in value.removeSurrounding("(", ")").split(',')
        else -> null
    }
}

private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
