package com.sylavia.core.network

import com.sylavia.core.model.Category
import com.sylavia.core.model.ContentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Entrada de categoria bruta convertida em [Category]. `category_id` e
 * `category_name` são opcionais aqui; sem id, [toCategory] devolve null.
 */
@Serializable
internal class RawCategory(
    @SerialName("category_id") @Serializable(with = FlexibleStringSerializer::class) val categoryId: String? = null,
    @SerialName("category_name") @Serializable(with = FlexibleStringSerializer::class) val categoryName: String? = null,
) {
    fun toCategory(type: ContentType): Category? {
        // An entry without category_id yields null, so callers can skip it.
        val id = categoryId ?: return null
        // When the name is missing, the id is used. For id "7" with no name, the result is
        // Category("7", "7").
        return Category(id = id, name = categoryName ?: id, type = type)
    }
}
