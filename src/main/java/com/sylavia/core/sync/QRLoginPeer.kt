/*
 * Describes the other side of a QR login: a label and an optional platform.
 */
package com.sylavia.core.sync

data class QRLoginPeer(
    val label: String,
    val platform: String?,
)
