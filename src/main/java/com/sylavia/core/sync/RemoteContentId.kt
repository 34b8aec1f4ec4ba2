/*
 * Wraps one string that is serialized under the key content_id.
 */
package com.sylavia.core.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteContentId(@SerialName("content_id") val contentId: String)
