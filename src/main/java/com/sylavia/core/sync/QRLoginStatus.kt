/*
 * States a QR login can report; only Joined and Approved carry data, and that data is nullable.
 */
package com.sylavia.core.sync

sealed class QRLoginStatus {
    data object Waiting : QRLoginStatus()
    data class Joined(val peer: QRLoginPeer?) : QRLoginStatus()
    data class Approved(val tokenHash: String?) : QRLoginStatus()
    data object Denied : QRLoginStatus()
    data object Expired : QRLoginStatus()
    data object Consumed : QRLoginStatus()
}
