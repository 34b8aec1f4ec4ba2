package com.sylavia.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

// Runs a sync block in its own job and captures its outcome, including failures, as a Result.
internal suspend inline fun CoroutineScope.detached(crossinline block: suspend () -> Any?): Result<Any?> =
    withContext(SupervisorJob() + Dispatchers.Default) { runCatching { block() } }
