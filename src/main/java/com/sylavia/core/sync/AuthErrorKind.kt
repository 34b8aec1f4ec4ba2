package com.sylavia.core.sync

/** The distinct failure kinds auth actions surface to the UI. */
enum class AuthErrorKind {
    InvalidCredentials,
    EmailAlreadyRegistered,
    WeakPassword,
    /** Signup accepted but the user must confirm the email link first. */
    EmailConfirmationRequired,
    NetworkUnavailable,
    /** The account exists but has been disabled. */
    AccountDisabled,
    /**
     * Catch-all kind, also used by the default signIn(tokenHash).
     */
    Unknown,
}
