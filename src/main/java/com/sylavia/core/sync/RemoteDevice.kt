/*
 * Holds a device record decoded from snake_case keys and maps it to SyncedDevice with toDevice,
 * which copies every field except userId.
 */
package com.sylavia.core.sync

import com.sylavia.core.model.SyncedDevice
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteDevice(
    val id: String,
    @SerialName("user_id") val userId: String,
    val name: String,
    val platform: String,
    @SerialName("last_active_at") val lastActiveAt: Instant,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("revoked_at") val revokedAt: Instant? = null,
) {
    fun toDevice() = SyncedDevice(
        id = id,
        name = name,
        platform = platform,
        lastActiveAt = lastActiveAt,
        createdAt = createdAt,
        revokedAt = revokedAt,
    )
}
