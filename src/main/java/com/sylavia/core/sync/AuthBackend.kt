package com.sylavia.core.sync

import kotlinx.coroutines.flow.Flow

/**
 * Authentication + account CRUD. Implementations map whatever their provider
 * returns onto [AuthSession].
 */
interface AuthBackend {
    /** Current session, null when signed out. */
    suspend fun currentSession(): AuthSession?

    /** Emits whenever the session changes. */
    fun sessionChanges(): Flow<AuthSession?>

    /**
     * The current access token; [forceRefresh] requests a fresh one.
     * Returns null by default.
     */
    suspend fun accessToken(forceRefresh: Boolean = false): String? = null

    /**
     * Signs in with a QR-login `token_hash`. Unsupported by default.
     */
    suspend fun signIn(tokenHash: String): AuthSession? =
        throw AuthException(AuthErrorKind.Unknown, "qr sign-in unavailable")

    /**
     * Erases only the device's persisted local credentials. No-op by default.
     */
    suspend fun clearLocalSession() {}

    // --- Account CRUD ---
    suspend fun signUp(email: String, password: String, language: String? = null): AuthSession?
    /**
     * This two-argument signIn is a separate overload from signIn(tokenHash). Failures are thrown
     * as AuthException.
     */
    suspend fun signIn(email: String, password: String): AuthSession?
    /**
     * Any local credentials left after signing out are removed by clearLocalSession.
     */
    suspend fun signOut()
    suspend fun updatePassword(newPassword: String)
    suspend fun updateEmail(newEmail: String)
    suspend fun disableAccount()
    suspend fun updateLanguage(code: String)
}
