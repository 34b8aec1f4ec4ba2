package com.sylavia.core.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client for the Pro-purchase endpoints (`/api/billing/checkout`,
 * `/api/billing/portal`) and the account portal handoff link
 * (`/api/account-link`).
 *
 * Every call is authenticated with the caller's access token. Any non-2xx
 * status other than 401 and 409 surfaces as [BillingException.Server].
 */
class BillingClient(
    private val http: HttpClient,
    // Setting "sylavia.billing.api" replaces the account server.
    private val baseUrl: String = System.getProperty("sylavia.billing.api", "https://account.media-app.example"),
    // Setting "sylavia.account.pages" names the host of the hand-off pages where the API runs elsewhere.
    private val pagesUrl: String = System.getProperty("sylavia.account.pages", baseUrl),
) {
    /**
     * `POST /api/billing/checkout` → a Stripe-hosted checkout page URL for
     * purchasing [plan]. 409 (already Pro) → [BillingException.AlreadyPro].
     */
    suspend fun createCheckout(plan: BillingPlan, languageCode: String, accessToken: String): String {
        val response = post(
            path = "api/billing/checkout",
            body = buildJsonObject {
                put("plan", plan.apiName)
                put("locale", languageCode)
            },
            accessToken = accessToken,
        )
        return stripeUrl(response)
    }

    /**
     * `POST /api/billing/portal` → a Stripe-hosted billing-portal page URL.
     * `plan` is only sent when given.
     */
    suspend fun createPortal(
        flow: BillingPortalFlow,
        languageCode: String,
        accessToken: String,
        plan: BillingPlan? = null,
    ): String {
        val response = post(
            path = "api/billing/portal",
            body = buildJsonObject {
                put("flow", flow.apiName)
                put("locale", languageCode)
                // With no plan the key is left out entirely, not sent as null.
                if (plan != null) put("plan", plan.apiName)
            },
            accessToken = accessToken,
        )
        return stripeUrl(response)
    }

    /**
     * `POST /api/account-link` → the account portal handoff URL
     * (`/handoff?...`). Anything not under [pagesUrl]'s handoff path is
     * rejected as [BillingException.Server].
     */
    suspend fun createAccountLink(path: String, languageCode: String, accessToken: String): String {
        val response = post(
            path = "api/account-link",
            body = buildJsonObject {
                put("path", path)
                put("locale", languageCode)
            },
            accessToken = accessToken,
        )
        val url = response["url"]?.jsonPrimitive?.contentOrNull
        // Matching through "/handoff?" means a host that only begins with pagesUrl, or another path
        // on the same host, does not pass.
        if (url == null || !url.startsWith("$pagesUrl/handoff?")) throw BillingException.Server
        return url
    }

    /** Only an `https://` Stripe URL from the response is accepted. */
    private fun stripeUrl(json: JsonObject): String {
        val url = json["url"]?.jsonPrimitive?.contentOrNull
        if (url == null || !isStripeHttpsUrl(url)) throw BillingException.Server
        return url
    }

    private suspend fun post(path: String, body: JsonObject, accessToken: String): JsonObject {
        val (status, responseBody) = call(BillingException.Network) {
            http.preparePost("$baseUrl/$path") {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                // The body goes out as a JSON string, so the content type is set explicitly.
                setBody(body.toString())
            }.execute()
        }
        // Status is mapped before parsing, so 401, 409 and other error bodies are never read as
        // JSON.
        when (status) {
            in 200..299 -> Unit
            401 -> throw BillingException.Unauthorized
            409 -> throw BillingException.AlreadyPro
            else -> throw BillingException.Server
        }
        // A body that is malformed or not a JSON object, such as an array, becomes Server rather
        // than a parse exception.
        return runCatching { accountJson.parseToJsonElement(responseBody).jsonObject }
            .getOrElse { throw BillingException.Server }
    }
}
