/*
 * Purchasable plans; BillingClient sends apiName as the request's "plan" field.
 */
package com.sylavia.core.sync

enum class BillingPlan(val apiName: String) {
    Monthly("monthly"),
    Yearly("yearly"),
    Lifetime("lifetime"),
}
