/*
 * Serializable program-guide entry that reports how far a given instant lies between its start and
 * end.
 */
package com.sylavia.core.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
public data class EPGProgram(
    val id: String,
    val channelId: String,
    val title: String,
    val start: Instant,
    val end: Instant,
) {
    /** 0.0 (just started) to 1.0 (just about to end). Clamped. */
    public fun elapsedFraction(at: Instant): Double {
        val total = (end - start).inWholeMilliseconds
        // A zero or reversed duration returns 0.0 instead of dividing by zero.
        if (total <= 0) return 0.0
        val elapsed = (at - start).inWholeMilliseconds
        return (elapsed.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
    }
}
