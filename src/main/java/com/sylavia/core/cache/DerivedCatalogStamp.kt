/*
 * Records a derived catalog cache's schema version, account signature and content hash as a small
 * serializable value.
 */
package com.sylavia.core.cache

import kotlinx.serialization.Serializable

@Serializable
data class DerivedCatalogStamp(
    val schemaVersion: Int,
    val accountSignature: String,
    val contentHash: String
) {
    companion object {
        /**
         * Copies those three fields unchanged from the given cache.
         */
        fun of(derived: DerivedCatalogCache) = DerivedCatalogStamp(
            schemaVersion = derived.schemaVersion,
            accountSignature = derived.accountSignature,
            contentHash = derived.contentHash
        )
    }
}
