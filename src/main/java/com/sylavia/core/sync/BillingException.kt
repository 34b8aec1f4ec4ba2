package com.sylavia.core.sync

/**
 * Failures surfaced by [BillingClient], collapsed to a few categories.
 */
sealed class BillingException : Exception() {
    /** 401. */
    data object Unauthorized : BillingException()

    /** 409 — the account is already Pro. */
    data object AlreadyPro : BillingException()

    /** Any other non-2xx status, or an unreadable response. */
    data object Server : BillingException()

    /** Transport failure. */
    data object Network : BillingException()
}
