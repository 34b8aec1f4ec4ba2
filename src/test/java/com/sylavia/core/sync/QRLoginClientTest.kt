/*
 * Walks the QR sign-in flow through QRLoginClient in both directions. In the first, a TV shows a
 * code that a signed-in phone joins and approves; in the second, a phone shows a code that a TV
 * joins and the phone denies. Status polling, token checks, one-time use of codes and of the
 * resulting magic link are asserted along the way.
 */
package com.sylavia.core.sync

import com.sylavia.core.network.createHttpClient
import com.sylavia.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QRLoginClientTest {
    private val stubs = Stubs.start()
    private val qr = QRLoginClient(createHttpClient())
    private val phone = SupabaseAuthBackend(stubSupabaseClient())
    /**
     * The phone signs in once per test instance, and its access token authorizes the approver
     * side.
     */
    private val approver = runBlocking { phone.signIn("viewer@example.com", "viewer-pass")!! }
    private val token = runBlocking { phone.accessToken(false)!! }

    private fun failure(block: suspend () -> Unit) = assertThrows(QRLoginException::class.java) { runBlocking { block() } }

    @Test
    fun tvSignsInOnceASignedInPeerApproves() = runBlocking<Unit> {
        // The requester creates the code without a token and gets back a payload to show and a
        // requester token for polling.
        val tv = qr.create(QRLoginRole.Requester, "Living room", "android", null)
        val id = tv.payload.id
        assertEquals(QRLoginStatus.Waiting, qr.status(id, tv.requesterToken, null))
        // Joining with a token makes the joiner the approver, and each side learns the other's
        // label and platform.
        val joined = qr.join(tv.payload, "Phone", "ios", token)
        assertEquals(QRLoginRole.Approver to QRLoginPeer("Living room", "android"), joined.role to joined.peer)
        assertEquals(QRLoginStatus.Joined(QRLoginPeer("Phone", "ios")), qr.status(id, tv.requesterToken, null))
        // Polling with a wrong requester token is refused.
        assertEquals(QRLoginException.Unauthorized, failure { qr.status(id, "forged", null) })
        qr.decide(id, true, token)
        // After approval, the status carries a token hash that a fresh client turns into the
        // approver's session.
        val hash = (qr.status(id, tv.requesterToken, null) as QRLoginStatus.Approved).tokenHash!!
        assertEquals(approver.userId, SupabaseAuthBackend(stubSupabaseClient()).signIn(hash)?.userId)
        // Later polls report Consumed.
        assertEquals(QRLoginStatus.Consumed, qr.status(id, tv.requesterToken, null))
        // The magic link works once.
        assertThrows(AuthException::class.java) { runBlocking { SupabaseAuthBackend(stubSupabaseClient()).signIn(hash) } }
    }

    @Test
    fun approverCodeCanBeDeniedAndCodesAreChecked() = runBlocking {
        // Here the phone shows the code, so its token goes to create.
        val shown = qr.create(QRLoginRole.Approver, "Phone", "ios", token)
        // A payload with an altered secret is refused as InvalidCode.
        assertEquals(QRLoginException.InvalidCode, failure { qr.join(shown.payload.copy(secret = "guess"), "TV", "android", null) })
        val tv = qr.join(shown.payload, "TV", "android", null)
        assertEquals(QRLoginRole.Requester to QRLoginPeer("Phone", "ios"), tv.role to tv.peer)
        // A code that has already been joined cannot be joined again; the attempt surfaces as
        // Expired.
        assertEquals(QRLoginException.Expired, failure { qr.join(shown.payload, "Other TV", "android", null) })
        // The approver polls with its access token instead of a requester token.
        assertEquals(QRLoginStatus.Joined(QRLoginPeer("TV", "android")), qr.status(shown.payload.id, null, token))
        // Deciding requires the approver's token.
        assertEquals(QRLoginException.Unauthorized, failure { qr.decide(shown.payload.id, true, null) })
        qr.decide(shown.payload.id, false, token)
        // The requester sees Denied after a false decision.
        assertEquals(QRLoginStatus.Denied, qr.status(shown.payload.id, tv.requesterToken, null))
        // An unknown id also reads as Expired.
        assertEquals(QRLoginException.Expired, failure { qr.status("no-such-code", tv.requesterToken, null) })
    }
}
