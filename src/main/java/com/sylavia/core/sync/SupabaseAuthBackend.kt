/*
 * Implements the app's AuthBackend over the supabase-kt auth plugin: sign-up, password and
 * magic-link sign-in, access tokens, sign-out and account updates. Language, display name and a
 * disabled flag are stored as keys in the user metadata. Most calls run inside mapErrors, which
 * turns library exceptions into AuthException with an AuthErrorKind. Sign-in and the session
 * stream both treat a user whose disabled flag is true as signed out. currentSession and
 * accessToken wait for auth initialization before reading any state.
 */
package com.sylavia.core.sync

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * [AuthBackend] over a supabase-kt [SupabaseClient].
 */
internal class SupabaseAuthBackend(
    private val client: SupabaseClient,
) : AuthBackend {

    /**
     * Waiting first means a null result is not just because auth initialization had not finished.
     */
    override suspend fun currentSession(): AuthSession? {
        client.auth.awaitInitialization()
        return client.auth.currentUserOrNull()?.toSession()
    }

    /**
     * Initializing is dropped so collectors do not see a brief null before the real status. Every
     * other status that is not Authenticated maps to null, and distinctUntilChanged drops
     * consecutive equal values.
     */
    override fun sessionChanges(): Flow<AuthSession?> =
        client.auth.sessionStatus
            .filter { it !is SessionStatus.Initializing }
            .map { (it as? SessionStatus.Authenticated)
                // A disabled account is signed out by signIn; it never counts as a session.
                ?.session?.user?.takeIf { u -> u.userMetadata?.get(DISABLED_KEY)?.jsonPrimitive?.booleanOrNull != true }?.toSession() }
            .distinctUntilChanged()

    override suspend fun signUp(email: String, password: String, language: String?): AuthSession? =
        mapErrors {
            client.auth.signUpWith(Email) {
                this.email = email
                this.password = password
                // When language is null, no metadata is sent with the sign-up.
                language?.let { data = buildJsonObject { put(LANGUAGE_KEY, it) } }
            }
            // Null if the sign-up left no current session.
            client.auth.currentSessionOrNull()?.user?.toSession()
        }

    override suspend fun signIn(email: String, password: String): AuthSession? = mapErrors {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        val user = client.auth.currentUserOrNull()
            ?: throw AuthException(AuthErrorKind.Unknown)
        // Only a JSON boolean true counts as disabled; a missing key or a non-boolean value gives
        // false.
        val disabled = user.userMetadata?.get(DISABLED_KEY)?.jsonPrimitive?.booleanOrNull ?: false
        if (disabled) {
            // A failed sign-out is ignored so that AccountDisabled is still the error thrown.
            runCatching { client.auth.signOut() }
            throw AuthException(AuthErrorKind.AccountDisabled)
        }
        user.toSession()
    }

    /**
     * Completes a magic-link sign-in from its token hash, then applies the same user and disabled
     * checks as the password sign-in.
     */
    override suspend fun signIn(tokenHash: String): AuthSession? = mapErrors {
        client.auth.verifyEmailOtp(
            type = OtpType.Email.MAGIC_LINK,
            tokenHash = tokenHash,
        )
        val user = client.auth.currentUserOrNull()
            ?: throw AuthException(AuthErrorKind.Unknown, "no session")
        val disabled = user.userMetadata?.get(DISABLED_KEY)?.jsonPrimitive?.booleanOrNull ?: false
        if (disabled) {
            runCatching { client.auth.signOut() }
            throw AuthException(AuthErrorKind.AccountDisabled)
        }
        user.toSession()
    }

    override suspend fun accessToken(forceRefresh: Boolean): String? {
        client.auth.awaitInitialization()
        // Try the cached token first unless the caller asked for a fresh one.
        if (forceRefresh) {
            runCatching { client.auth.refreshCurrentSession() }
        }
        runCatching { client.auth.currentSessionOrNull()?.accessToken }
            .onSuccess { token -> if (token != null) return token }
        // A forced refresh has already been tried, so it is not retried. Failures are swallowed
        // throughout, so problems show up only as a null token. Example: with forceRefresh false
        // and no cached token, one refresh is tried and the token is read again.
        if (forceRefresh) return null
        // No cached token — try one refresh before giving up.
        runCatching { client.auth.refreshCurrentSession() }
        return runCatching { client.auth.currentSessionOrNull()?.accessToken }.getOrNull()
    }

    override suspend fun signOut() {
        mapErrors { client.auth.signOut() }
    }

    /**
     * This runs outside mapErrors, so any exception reaches the caller unwrapped.
     */
    override suspend fun clearLocalSession() {
        // Drops the locally held session.
        client.auth.clearSession()
    }

    override suspend fun updateEmail(newEmail: String) {
        mapErrors { client.auth.updateUser { email = newEmail } }
    }

    override suspend fun updatePassword(newPassword: String) {
        mapErrors { client.auth.updateUser { password = newPassword } }
    }

    override suspend fun updateLanguage(code: String) {
        mapErrors {
            client.auth.updateUser {
                data = buildJsonObject { put(LANGUAGE_KEY, code) }
            }
        }
    }

    override suspend fun disableAccount() {
        mapErrors {
            // Set the flag, then sign out; the disabled flag blocks the
            // next sign-in via [signIn]'s metadata check.
            client.auth.updateUser {
                data = buildJsonObject { put(DISABLED_KEY, true) }
            }
            // If updateUser throws, sign-out is skipped. If sign-out throws, the flag is already
            // set but the caller still gets an AuthException.
            client.auth.signOut()
        }
    }

    /**
     * Metadata values are read as string content; a missing key or a JSON null gives null.
     */
    private fun UserInfo.toSession(): AuthSession = AuthSession(
        userId = id,
        email = email,
        displayName = userMetadata?.get(DISPLAY_NAME_KEY)?.jsonPrimitive?.contentOrNull,
        language = userMetadata?.get(LANGUAGE_KEY)?.jsonPrimitive?.contentOrNull,
    )

    /**
     * The order of the catches matters. Cancellation is rethrown so it is not turned into an auth
     * error, and AuthException from the block keeps its kind. Exception types not listed here
     * propagate unchanged.
     */
    private suspend fun <T> mapErrors(block: suspend () -> T): T = try {
        block()
    } catch (ce: CancellationException) {
        throw ce
    } catch (ae: AuthException) {
        throw ae
    } catch (he: HttpRequestException) {
        // No HTTP response arrived, so this is treated as a network outage.
        throw AuthException(AuthErrorKind.NetworkUnavailable, he.message, he)
    } catch (re: RestException) {
        // The server's description is used as the message when present, otherwise the exception
        // message.
        val kind = re.classifyMessage()
        throw AuthException(kind, re.description ?: re.message, re)
    }

    private fun RestException.classifyMessage(): AuthErrorKind {
        // Maps the server's error text to an AuthErrorKind.
        val msg = ("${error} ${description ?: ""} ${message ?: ""}").lowercase()
        // The first matching branch wins. Example: "invalid_credentials Invalid login credentials"
        // contains "invalid" and "credential", so it gives InvalidCredentials. "Password is too
        // weak" has no "invalid", so it reaches the WeakPassword branch.
        return when {
            "invalid" in msg && ("credential" in msg || "password" in msg || "login" in msg) ->
                AuthErrorKind.InvalidCredentials
            "already registered" in msg ||
                "already exists" in msg ||
                "user already" in msg -> AuthErrorKind.EmailAlreadyRegistered
            "password" in msg && "weak" in msg -> AuthErrorKind.WeakPassword
            "confirm" in msg -> AuthErrorKind.EmailConfirmationRequired
            else -> AuthErrorKind.Unknown
        }
    }

    /**
     * These are the keys this class reads and writes in the user metadata.
     */
    private companion object {
        private const val DISPLAY_NAME_KEY = "display_name"
        private const val DISABLED_KEY = "disabled"
        const val LANGUAGE_KEY = "lang"
    }
}
