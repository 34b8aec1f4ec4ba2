package com.sylavia.core.sync

/**
 * The auth session: the stable [userId] plus the provider's [email]/[displayName]
 * for display, and the account [language] when known.
 */
data class AuthSession(
    val userId: String,
    val email: String?,
    val displayName: String?,
    val language: String? = null,
)
