/*
 * Decodes a remote profile row, reading updated_at as an ISO-8601 instant and defaulting is_child
 * to false when the key is missing, then maps it to the domain Profile.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.Profile
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape of a remote profile row. */
@Serializable
internal data class RemoteProfile(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    @SerialName("is_child") val isChild: Boolean = false,
    @SerialName("updated_at") @Serializable(with = InstantIso8601Serializer::class) val updatedAt: Instant,
) {
    /**
     * Leaves out userId and passes the other four fields through unchanged.
     */
    fun toProfile(): Profile =
        Profile(id = id, name = name, isChild = isChild, updatedAt = updatedAt)
}
