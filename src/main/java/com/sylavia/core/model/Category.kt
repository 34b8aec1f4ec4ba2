/*
 * Serializable category record that links an id and name to a content type.
 */
package com.sylavia.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: String,
    val name: String,
    val type: ContentType
)
