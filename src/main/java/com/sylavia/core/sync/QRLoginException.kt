/*
 * Closed set of singleton exceptions, none with a message, naming the ways a QR login can fail.
 */
package com.sylavia.core.sync

sealed class QRLoginException : Exception() {
    data object InvalidCode : QRLoginException()
    data object Expired : QRLoginException()
    data object Unauthorized : QRLoginException()
    data object AlreadySignedIn : QRLoginException()
    data object Network : QRLoginException()
    data object Server : QRLoginException()
}
