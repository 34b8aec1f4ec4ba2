/*
 * Serializable cache entry that pairs a user id with a nullable subscription and the instant it
 * was checked.
 */
package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The checkedAt instant is written and read as ISO-8601 text.
 */
@Serializable
data class CachedProSubscription(
    val userId: String,
    val subscription: ProSubscription?,
    @Serializable(with = InstantIso8601Serializer::class)
    val checkedAt: Instant
)
