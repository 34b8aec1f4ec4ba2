package com.sylavia.core.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape of a remote library row. */
@Serializable
internal data class RemoteLibraryRow(
    @SerialName("user_id") val userId: String,
    @SerialName("profile_id") val profileId: String,
    @SerialName("content_id") val contentId: String,
)
