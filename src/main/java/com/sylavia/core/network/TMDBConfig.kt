package com.sylavia.core.network

// ── Config + errors ─────────────────────────────────────────────────────────

object TMDBConfig {
    /**
     * A const, so its value is inlined into every use at compile time.
     */
    const val API_KEY = "YOUR_TMDB_API_KEY"
}
