/*
 * Lists the two QR login sides, each with a lowercase string kept in apiName.
 */
package com.sylavia.core.sync

enum class QRLoginRole(val apiName: String) {
    Requester("requester"),
    Approver("approver"),
}
