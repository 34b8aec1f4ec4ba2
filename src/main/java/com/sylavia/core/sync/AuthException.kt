package com.sylavia.core.sync

/**
 * Thrown by [AuthBackend] operations. Carries a normalised [kind] so the UI
 * can show a specific message; the message defaults to the kind's name.
 */
class AuthException(
    val kind: AuthErrorKind,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message ?: kind.name, cause)
