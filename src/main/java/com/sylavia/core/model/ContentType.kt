/*
 * Lists the three kinds of content.
 */
package com.sylavia.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded as the lowercase SerialName strings rather than the constant names.
 */
@Serializable
enum class ContentType {
    @SerialName("live") Live,
    @SerialName("vod") Vod,
    @SerialName("series") Series,
}
