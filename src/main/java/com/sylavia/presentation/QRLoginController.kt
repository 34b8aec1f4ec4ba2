/*
 * Runs device-to-device QR pairing as a state machine whose current step is the Compose-observable
 * phase. showCode or scan starts a session and records sessionId, requesterToken and iAmApprover,
 * which confirm and the polling loop read later. startPolling calls pollOnce every 1.5 seconds
 * until the server reports a final status or the deadline passes. The approver sends its decision
 * with confirm, and the requester signs in once polling sees Approved. Each server call goes
 * through authorized for its token and through failure for its error mapping.
 */
package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylavia.core.sync.QRLoginClient
import com.sylavia.core.sync.QRLoginException
import com.sylavia.core.sync.QRLoginPayload
import com.sylavia.core.sync.QRLoginPeer
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.core.sync.QRLoginStatus
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * State machine behind device-to-device QR login. One device shows a
 * code for a role, the other scans it; the approver confirms the
 * scanning device and the requester then signs in through
 * [SyncCoordinator].
 */
class QRLoginController(
    private val sync: SyncCoordinator,
    private val client: QRLoginClient,
    private val scope: CoroutineScope,
) {
    sealed interface Phase {
        data object Idle : Phase
        data object Starting : Phase

        /** Shows this code and waits for the scan. */
        data class ShowingCode(val url: String, val expiresAt: Instant) : Phase

        /** Joiner: scanned, waiting for the approver to confirm. */
        data object WaitingForApproval : Phase

        /** Approver: a device scanned in — confirm who it is. */
        data class Confirming(val peer: QRLoginPeer?) : Phase
        data object Approved : Phase
        data object SigningIn : Phase
        data object SignedIn : Phase
        data object Denied : Phase
        data object Expired : Phase
        data class Failed(val failure: QRLoginFailure) : Phase
    }

    /**
     * Compose state, so UI reading it recomposes on every change; only this controller can assign
     * it.
     */
    var phase: Phase by mutableStateOf(Phase.Idle)
        private set

    /**
     * Set by showCode and scan, then read by confirm and pollOnce; cancel leaves it in place.
     */
    private var sessionId: String? = null
    private var requesterToken: String? = null
    /**
     * Chooses the approver branches in pollOnce; scan sets it from the server's join reply, not
     * from local choice.
     */
    private var iAmApprover = false
    /**
     * At most one polling job is kept; every new flow cancels it first so an old session's loop
     * cannot overwrite phase.
     */
    private var poll: Job? = null

    /** Creates a session for the given role and shows its pairing code. */
    fun showCode(role: QRLoginRole) {
        poll?.cancel()
        scope.launch {
            phase = Phase.Starting
            iAmApprover = role == QRLoginRole.Approver
            // Cleared before create, so a failed create leaves no token from an earlier session.
            requesterToken = null
            try {
                // An approver's create needs an access token, so a signed-out approver fails here
                // without calling the server.
                if (role == QRLoginRole.Approver && sync.session == null) {
                    phase = Phase.Failed(QRLoginFailure.MustSignIn)
                    return@launch
                }
                // A requester creates the session with a null token; an approver's call is retried
                // once with a refreshed token if rejected.
                val created = authorized(requiresToken = role == QRLoginRole.Approver) { accessToken ->
                    client.create(role, sync.deviceName, sync.devicePlatform, accessToken)
                }
                sessionId = created.payload.id
                requesterToken = created.requesterToken
                phase = Phase.ShowingCode(created.payload.url, created.expiresAt)
                // Polling stops 3 seconds after the server-given expiry.
                startPolling(created.expiresAt)
            } catch (e: QRLoginException) {
                phase = Phase.Failed(failure(e))
            }
        }
    }

    /** Joins the session behind a scanned code. */
    fun scan(text: String) {
        // Parsed before anything is launched; unreadable text fails at once and leaves any running
        // poll alone.
        val payload = QRLoginPayload.fromScanned(text)
        if (payload == null) {
            phase = Phase.Failed(QRLoginFailure.NotZoltCode)
            return
        }
        poll?.cancel()
        scope.launch {
            phase = Phase.Starting
            try {
                // A token is sent along only when this device is signed in.
                val joined = authorized(requiresToken = sync.session != null) { accessToken ->
                    client.join(payload, sync.deviceName, sync.devicePlatform, accessToken)
                }
                sessionId = payload.id
                requesterToken = joined.requesterToken
                // The role comes from the server's reply, so scanning can make this device either
                // side of the pairing.
                iAmApprover = joined.role == QRLoginRole.Approver
                if (iAmApprover) {
                    phase = Phase.Confirming(joined.peer)
                } else {
                    phase = Phase.WaitingForApproval
                    // The joiner gets no expiry from the join reply, so a local deadline 120
                    // seconds ahead bounds its polling.
                    startPolling(
                        Clock.System.now().plus(120.toDuration(DurationUnit.SECONDS)),
                    )
                }
            } catch (expired: QRLoginException.Expired) {
                // Expired is caught before the general case so it shows as Expired; in showCode it
                // falls through to failure and becomes Server.
                phase = Phase.Expired
            } catch (e: QRLoginException) {
                phase = Phase.Failed(failure(e))
            }
        }
    }

    /** Approver: confirm or refuse the scanning device. */
    fun confirm(approve: Boolean) {
        // Without a session nothing is sent and the phase stays as it is.
        val id = sessionId ?: return
        scope.launch {
            if (sync.session == null) {
                phase = Phase.Failed(QRLoginFailure.MustSignIn)
                return@launch
            }
            try {
                authorized(requiresToken = true) { accessToken ->
                    val token = accessToken ?: throw QRLoginException.Unauthorized
                    client.decide(id, approve, token)
                }
                // The approver does not poll afterwards; the requester's own polling picks up the
                // Approved status.
                phase = if (approve) Phase.Approved else Phase.Denied
            } catch (expired: QRLoginException.Expired) {
                phase = Phase.Expired
            } catch (e: QRLoginException) {
                phase = Phase.Failed(failure(e))
            }
        }
    }

    /**
     * Only local: no server call is made, and coroutines already launched by showCode, scan or
     * confirm keep running.
     */
    fun cancel() {
        poll?.cancel()
        poll = null
        phase = Phase.Idle
    }

    /** Polls until the session resolves or expires. */
    private fun startPolling(expiresAt: Instant) {
        poll?.cancel()
        poll = scope.launch {
            // Waits one interval before the first status check.
            delay(1500L)
            while (true) {
                // With expiresAt at T, the loop gives up only once the clock passes T plus 3
                // seconds, leaving room for clock skew or a late final status.
                if (Clock.System.now() > expiresAt.plus(3.toDuration(DurationUnit.SECONDS))) {
                    phase = Phase.Expired
                    return@launch
                }
                if (pollOnce()) return@launch
                delay(1500L)
            }
        }
    }

    /** Returns `true` when polling should stop. */
    private suspend fun pollOnce(): Boolean {
        // A missing session id ends polling without touching phase.
        val id = sessionId ?: return true
        return try {
            val approverToken = if (iAmApprover) sync.currentAccessToken() else null
            // An approver with no token skips this round and tries again next tick.
            if (iAmApprover && approverToken == null) {
                false
            } else when (val status = client.status(id, requesterToken, approverToken)) {
                QRLoginStatus.Waiting -> false
                is QRLoginStatus.Joined -> {
                    // The approver stops at Confirming until confirm is called; the requester
                    // keeps polling for the decision.
                    if (iAmApprover) {
                        phase = Phase.Confirming(status.peer)
                        true // stop polling; wait for the user's decision
                    } else false
                }
                is QRLoginStatus.Approved -> {
                    // Approved without a token hash is treated as not ready yet and polled again.
                    val digest = status.tokenHash ?: return false
                    phase = Phase.SigningIn
                    val ok = sync.signInWithQR(digest)
                    // A false result from signInWithQR is shown as a Server failure, and polling
                    // ends either way.
                    phase = if (ok) Phase.SignedIn else Phase.Failed(QRLoginFailure.Server)
                    true
                }
                QRLoginStatus.Denied -> {
                    phase = Phase.Denied
                    true
                }
                // A consumed session is shown as expired.
                QRLoginStatus.Expired, QRLoginStatus.Consumed -> {
                    phase = Phase.Expired
                    true
                }
            }
        } catch (e: QRLoginException.Expired) {
            phase = Phase.Expired
            true
        } catch (e: QRLoginException.Network) {
            // Flaky network while polling — keep waiting rather than
            // failing the whole pairing.
            false
        } catch (e: QRLoginException) {
            // Any other error is final: it is mapped by failure and polling stops.
            phase = Phase.Failed(failure(e))
            true
        }
    }

    /** Runs [operation] with an access token, retrying once with a refreshed token when it is rejected. */
    private suspend fun <T> authorized(
        requiresToken: Boolean,
        operation: suspend (String?) -> T,
    ): T {
        // Without a token requirement the operation runs once with null and no retry.
        if (!requiresToken) return operation(null)
        val token = sync.currentAccessToken() ?: throw QRLoginException.Unauthorized
        return try {
            operation(token)
        } catch (e: QRLoginException.Unauthorized) {
            // Only one retry; a second Unauthorized or any other error propagates to the caller.
            operation(sync.currentAccessToken(true))
        }
    }

    private fun failure(e: QRLoginException): QRLoginFailure = when (e) {
        QRLoginException.Network -> QRLoginFailure.Network
        QRLoginException.InvalidCode -> QRLoginFailure.InvalidCode
        QRLoginException.AlreadySignedIn -> QRLoginFailure.AlreadySignedIn
        // The same rejection means MustSignIn when signed out and SessionUnavailable when a
        // session exists.
        QRLoginException.Unauthorized ->
            if (sync.session == null) {
                QRLoginFailure.MustSignIn
            } else {
                QRLoginFailure.SessionUnavailable
            }
        QRLoginException.Expired,
        QRLoginException.Server,
        -> QRLoginFailure.Server
    }
}
