// Stand-in for the account service: QR sign-in as a working replacement (api/qr/*: a state machine
// waiting → joined → approved|denied, expired past its lifetime, consumed once its magic link is
// used; approval needs the approver's Supabase bearer token and mints a magic-link token_hash for
// that user), and a plain billing stand-in that answers unpaid: checkout and portal hand out Stripe
// URLs to signed-in users and never mark anyone paid; account-link answers an https hand-off link on a
// name of its own ([pagesUrl]/handoff?…), which nothing serves, as with the Stripe URLs.
package com.sylavia.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AccountStub(private val supabase: SupabaseStub, private val qrLifetime: Duration = 120.seconds) {
    private class Peer(val label: String?, val platform: String?)
    private class Qr(val id: String, val secret: String, val creatorRole: String, val expiresAt: Instant) {
        var state = "waiting"
        var requester: Peer? = null
        var approver: Peer? = null
        var requesterToken: String? = null
        var approverUserId: String? = null
        var tokenHash: String? = null
    }

    private val sessions = ConcurrentHashMap<String, Qr>()

    /** The host of the hosted account pages that hand-off links open (setting "sylavia.account.pages"). */
    val pagesUrl = "https://account.sylavia.test"

    internal fun module(app: Application) = with(app) {
        routing {
            post("/api/qr/create") { create(call) }
            post("/api/qr/join") { join(call) }
            get("/api/qr/{id}/status") { status(call) }
            post("/api/qr/{id}/decision") { decide(call) }
            post("/api/billing/checkout") { billing(call, checkout = true) }
            post("/api/billing/portal") { billing(call, checkout = false) }
            post("/api/account-link") { accountLink(call) }
        }
    }

    private suspend fun ApplicationCall.fail(status: HttpStatusCode, message: String) =
        respondJson(buildJsonObject { put("error", message) }, status)

    private fun JsonObject.peer() = Peer(str("label"), str("platform"))

    private fun Peer?.json() = this?.label?.let { label -> buildJsonObject { put("label", label); put("platform", platform) } }

    /** Moves a session that outlived its lifetime to expired and a used approval to consumed. */
    private fun Qr.refresh(): Qr = apply {
        if (state in setOf("waiting", "joined") && Clock.System.now() > expiresAt) state = "expired"
        if (state == "approved" && tokenHash?.let(supabase::magicLinkUsed) == true) state = "consumed"
    }

    private suspend fun create(call: ApplicationCall) {
        val body = call.receiveJsonObject()
        val role = body.str("role")
        val userId = supabase.userIdOf(call.bearer)
        if (role != "requester" && role != "approver") return call.fail(HttpStatusCode.BadRequest, "unknown role")
        if (role == "approver" && userId == null) return call.fail(HttpStatusCode.Unauthorized, "sign in to approve")
        val qr = Qr(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""), role, Clock.System.now() + qrLifetime)
        if (role == "requester") {
            qr.requester = body.peer()
            qr.requesterToken = UUID.randomUUID().toString()
        } else {
            qr.approver = body.peer()
            qr.approverUserId = userId
        }
        sessions[qr.id] = qr
        call.respondJson(buildJsonObject {
            put("id", qr.id); put("secret", qr.secret); put("expiresAt", qr.expiresAt.toString())
            qr.requesterToken?.let { put("requesterToken", it) }
        })
    }

    private suspend fun join(call: ApplicationCall) {
        val body = call.receiveJsonObject()
        val qr = sessions[body.str("id") ?: ""]?.refresh() ?: return call.fail(HttpStatusCode.NotFound, "unknown code")
        val userId = supabase.userIdOf(call.bearer)
        synchronized(qr) {
            when {
                qr.secret != body.str("secret") -> HttpStatusCode.Forbidden
                qr.state != "waiting" -> HttpStatusCode.Gone
                qr.creatorRole == "requester" && userId == null -> HttpStatusCode.Unauthorized
                qr.creatorRole == "approver" && userId != null -> HttpStatusCode.Conflict
                else -> {
                    qr.state = "joined"
                    if (qr.creatorRole == "requester") {
                        qr.approver = body.peer()
                        qr.approverUserId = userId
                    } else {
                        qr.requester = body.peer()
                        qr.requesterToken = UUID.randomUUID().toString()
                    }
                    null
                }
            }
        }?.let { return call.fail(it, "cannot join") }
        call.respondJson(buildJsonObject {
            if (qr.creatorRole == "requester") {
                put("role", "approver"); put("peer", qr.requester.json() ?: JsonNull)
            } else {
                put("role", "requester"); put("peer", qr.approver.json() ?: JsonNull); put("requesterToken", qr.requesterToken)
            }
        })
    }

    private suspend fun status(call: ApplicationCall) {
        val qr = sessions[call.parameters["id"]]?.refresh() ?: return call.fail(HttpStatusCode.NotFound, "unknown code")
        val isRequester = qr.requesterToken != null && call.request.headers["X-Requester-Token"] == qr.requesterToken
        val isApprover = qr.approverUserId != null && supabase.userIdOf(call.bearer) == qr.approverUserId
        if (!isRequester && !isApprover) return call.fail(HttpStatusCode.Unauthorized, "not a party of this code")
        call.respondJson(buildJsonObject {
            put("status", qr.state)
            put("peer", (if (isRequester) qr.approver else qr.requester).json() ?: JsonNull)
            // Only the requester receives the magic link it signs in with.
            if (isRequester && qr.state == "approved") put("tokenHash", qr.tokenHash)
        })
    }

    private suspend fun decide(call: ApplicationCall) {
        val qr = sessions[call.parameters["id"]]?.refresh() ?: return call.fail(HttpStatusCode.NotFound, "unknown code")
        val userId = supabase.userIdOf(call.bearer) ?: return call.fail(HttpStatusCode.Unauthorized, "sign in to approve")
        val approve = call.receiveJsonObject().str("approve") == "true"
        synchronized(qr) {
            when {
                userId != qr.approverUserId -> HttpStatusCode.Forbidden
                qr.state == "waiting" -> HttpStatusCode.Forbidden
                qr.state != "joined" -> HttpStatusCode.Gone
                else -> {
                    qr.state = if (approve) "approved" else "denied"
                    if (approve) qr.tokenHash = supabase.mintMagicLink(userId)
                    null
                }
            }
        }?.let { return call.fail(it, "cannot decide") }
        call.respondJson(buildJsonObject { put("status", qr.state) })
    }

    /** Unpaid stand-in: a Stripe-hosted URL for a signed-in user; checkout refuses a user already Pro. */
    private suspend fun billing(call: ApplicationCall, checkout: Boolean) {
        val userId = supabase.userIdOf(call.bearer) ?: return call.fail(HttpStatusCode.Unauthorized, "sign in first")
        val body = call.receiveJsonObject()
        val locale = body.str("locale").orEmpty()
        val session = UUID.randomUUID().toString().replace("-", "")
        val url = if (checkout) {
            val plan = body.str("plan")
            if (plan !in setOf("monthly", "yearly", "lifetime")) return call.fail(HttpStatusCode.BadRequest, "unknown plan")
            if (supabase.rowsOf("subscriptions", userId).any(::isActive)) return call.fail(HttpStatusCode.Conflict, "already Pro")
            "https://checkout.stripe.com/c/pay/cs_test_$session?locale=$locale&plan=$plan"
        } else {
            val flow = body.str("flow")
            if (flow !in setOf("cancel", "update")) return call.fail(HttpStatusCode.BadRequest, "unknown flow")
            "https://billing.stripe.com/p/session/test_$session?locale=$locale&flow=$flow" + (body.str("plan")?.let { "&plan=$it" } ?: "")
        }
        call.respondJson(buildJsonObject { put("url", url) })
    }

    private fun isActive(row: JsonObject): Boolean =
        row.str("status") != "expired" && row.str("expires_at").let { it == null || Instant.parse(it) > Clock.System.now() }

    private suspend fun accountLink(call: ApplicationCall) {
        if (supabase.userIdOf(call.bearer) == null) return call.fail(HttpStatusCode.Unauthorized, "sign in first")
        val body = call.receiveJsonObject()
        val url = "$pagesUrl/handoff?code=${UUID.randomUUID()}&path=${body.str("path").orEmpty().encodeURLParameter()}" +
            "&lang=${body.str("locale").orEmpty().encodeURLParameter()}"
        call.respondJson(buildJsonObject { put("url", url) })
    }
}
