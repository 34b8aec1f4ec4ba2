package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The user's Pro subscription.
 */
@Serializable
data class ProSubscription(
    val plan: String,
    val status: String,
    val expiresAt: Instant?,
    val source: String,
    // Whether the subscriber is a Stripe customer; false when absent.
    val stripeCustomer: Boolean = false,
) {
    /**
     * Active unless status is "expired"; a null expiresAt never lapses, and expiry exactly at now
     * already counts as inactive.
     */
    fun isActive(now: Instant): Boolean =
        status != "expired" && (expiresAt == null || expiresAt > now)
}

/**
 * Trial eligibility: everyone except a known Stripe customer, including when there is no
 * subscription at all.
 */
fun isTrialEligible(subscription: ProSubscription?): Boolean =
    subscription?.stripeCustomer != true
