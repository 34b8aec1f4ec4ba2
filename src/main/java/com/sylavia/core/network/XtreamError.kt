/*
 * Names each failure kind that an XtreamException carries in its error field.
 */
package com.sylavia.core.network

enum class XtreamError {
    HostUnreachable,
    InvalidCredentials,
    MalformedResponse,
    SubscriptionExpired,
}
