/*
 * Decodes a serialized subscription record and converts it to a ProSubscription, keeping only
 * whether a customer id is present.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.ProSubscription
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Records that lack expires_at or stripe_customer_id still decode, because those fields default to
 * null.
 */
@Serializable
data class RemoteSubscription(
    val plan: String,
    val status: String,
    @SerialName("expires_at") val expiresAt: Instant? = null,
    val source: String,
    @SerialName("stripe_customer_id") val stripeCustomerId: String? = null,
) {
    /**
     * A null, empty or all-whitespace customer id gives stripeCustomer = false, so "  " maps to
     * false and "abc" maps to true.
     */
    fun toSubscription() = ProSubscription(
        plan = plan,
        status = status,
        expiresAt = expiresAt,
        source = source,
        stripeCustomer = !stripeCustomerId.isNullOrBlank(),
    )
}
