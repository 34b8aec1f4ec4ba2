/*
 * Runs SupabaseAuthBackend against the stub auth service. It covers sign-up, a language update,
 * sign-out and sign-in, and the refusals for a duplicate email, a wrong password and disabled
 * accounts.
 */
package com.sylavia.core.sync

import com.sylavia.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SupabaseAuthBackendTest {
    private val stubs = Stubs.start()
    private val auth = SupabaseAuthBackend(stubSupabaseClient())

    private fun kind(block: suspend () -> Unit) = assertThrows(AuthException::class.java) { runBlocking { block() } }.kind

    @Test
    fun signUpSignOutAndSignInAgain() = runBlocking {
        // nanoTime keeps the email distinct from earlier sign-ups on the same stub.
        val email = "new-${System.nanoTime()}@example.com"
        val session = auth.signUp(email, "fresh-pass", "de")!!
        assertEquals(email to "de", session.email to session.language)
        // Sign-up leaves the new session active.
        assertEquals(session, auth.currentSession())
        // Signing up again with the same email fails with EmailAlreadyRegistered, whatever the
        // password.
        assertEquals(AuthErrorKind.EmailAlreadyRegistered, kind { auth.signUp(email, "other-pass", null) })
        auth.updateLanguage("it")
        assertEquals("it", auth.currentSession()?.language)
        auth.signOut()
        assertNull(auth.currentSession())
        // The language change survives sign-out: signing in again returns the session with "it".
        assertEquals(session.copy(language = "it"), auth.signIn(email, "fresh-pass"))
        assertNotNull(auth.accessToken(forceRefresh = true))
    }

    @Test
    fun wrongPasswordAndDisabledAccountsAreRefused() = runBlocking {
        // A wrong password and a blocked account give different error kinds.
        assertEquals(AuthErrorKind.InvalidCredentials, kind { auth.signIn("viewer@example.com", "not-it") })
        assertEquals(AuthErrorKind.AccountDisabled, kind { auth.signIn("blocked@example.com", "blocked-pass") })
        // Failed sign-ins leave no session behind.
        assertNull(auth.currentSession())
        val email = "leaving-${System.nanoTime()}@example.com"
        auth.signUp(email, "fresh-pass", null)
        // disableAccount ends the session and makes later sign-ins with the same password fail as
        // AccountDisabled.
        auth.disableAccount()
        assertNull(auth.currentSession())
        assertEquals(AuthErrorKind.AccountDisabled, kind { auth.signIn(email, "fresh-pass") })
    }
}
