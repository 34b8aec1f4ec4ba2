/*
 * Portal flows; createPortal sends apiName as the request's "flow" field.
 */
package com.sylavia.core.sync

enum class BillingPortalFlow(val apiName: String) {
    Cancel("cancel"),
    Update("update"),
}
