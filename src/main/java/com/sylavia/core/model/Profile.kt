package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A user profile.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val isChild: Boolean,
    val updatedAt: Instant,
)
