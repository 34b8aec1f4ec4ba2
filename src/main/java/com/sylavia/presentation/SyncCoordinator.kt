package com.sylavia.presentation

import kotlin.time.Duration

/** Interval between subscription refreshes. */
private const val SUBSCRIPTION_REFRESH_MILLIS = 6L * 60 * 60 * 1000

/** How long a cached subscription is trusted. */
internal val SUBSCRIPTION_CACHE_VALIDITY: Duration = "14d".let(Duration::parse)

/** Extra delay added to the expiry wait before re-checking the subscription. */
internal val EXPIRY_GRACE: Duration = "5s".let(Duration::parse)
