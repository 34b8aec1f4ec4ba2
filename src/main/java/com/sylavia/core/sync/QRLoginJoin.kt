/*
 * Result of joining a QR login: assigned role, optional peer and requester token.
 */
package com.sylavia.core.sync

data class QRLoginJoin(
    val role: QRLoginRole,
    val peer: QRLoginPeer?,
    val requesterToken: String?,
)
