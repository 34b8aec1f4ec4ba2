/*
 * Pairs a QR login payload with an optional requester token and an expiry instant.
 */
package com.sylavia.core.sync

import kotlinx.datetime.Instant

data class QRLoginSession(
    val payload: QRLoginPayload,
    val requesterToken: String?,
    val expiresAt: Instant,
)
