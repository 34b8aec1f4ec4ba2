package com.sylavia.presentation

import com.sylavia.core.sync.BillingPlan
import kotlin.math.roundToInt
import kotlin.text.padStart
import kotlin.text.startsWith

/**
 * Pro prices in **euros** — a single price level, formatted per locale (EUR
 * symbol) rather than converted to other currencies.
 */
object ProPricing {
    /** Amounts in cents (ISO 4217 minor units) — the single source of truth; euros are derived. */
    fun priceCents(plan: BillingPlan): Int =
        when (plan) {
            BillingPlan.Monthly -> 299
            BillingPlan.Yearly -> 2499
            BillingPlan.Lifetime -> 3999
        }

    /** ISO 4217 code of [priceCents]. */
    const val currencyCode = "EUR"

    // Derived, so the saving stays correct if the table above is ever revised.
    val yearlySavingPercent: Int get() {
        // With the table above: 299 × 12 = 3588, and (3588 − 2499) × 100 / 3588 ≈ 30.35, rounded
        // to 30.
        val yearAtMonthlyCents = priceCents(BillingPlan.Monthly) * 12
        return ((yearAtMonthlyCents - priceCents(BillingPlan.Yearly)) * 100.0 / yearAtMonthlyCents).roundToInt()
    }

    /**
     * Twelve monthly payments, e.g. "€35.88" for English.
     */
    fun yearlyAtMonthlyRate(languageCode: String): String =
        formatCents(priceCents(BillingPlan.Monthly) * 12, languageCode)

    /** Locale numeric format: `€4.99` for English (prefixed `€`), `4,99 €` with
     *  the symbol appended for the other locales. */
    fun formatted(plan: BillingPlan, languageCode: String): String = formatCents(priceCents(plan), languageCode)

    private fun formatCents(cents: Int, languageCode: String): String {
        // Integer cents split into whole euros and a two-digit remainder: 3005 gives 30 and "05".
        val euros = cents / 100
        val rest = (cents % 100).toString().padStart(2, '0')
        // Any tag starting with "en" (such as "en-GB") uses the dot form. Every other code,
        // including an empty one, gets the comma form.
        val dot = languageCode.startsWith("en")
        val number = "$euros${if (dot) "." else ","}$rest"
        return if (dot) "€$number" else "$number €"
    }

    /** The terms of sale page, per locale. */
    fun termsUrl(languageCode: String): String =
        when (languageCode) {
            "de" -> "https://vendor.example/de/agb/"
            "es" -> "https://vendor.example/es/condiciones-de-venta/"
            "fr" -> "https://vendor.example/fr/conditions-de-vente/"
            "it" -> "https://vendor.example/it/condizioni-di-vendita/"
            "pt" -> "https://vendor.example/pt/termos-de-venda/"
            else -> "https://vendor.example/terms/"
        }
}
