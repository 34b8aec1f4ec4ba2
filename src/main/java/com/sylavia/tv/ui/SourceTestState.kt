/*
 * Models a source test as still running, failed with its exception, or succeeded with its result.
 */
package com.sylavia.tv.ui

import com.sylavia.core.network.SourceTestResult

internal sealed interface SourceTestState {
    data object Testing : SourceTestState
    data class Failure(val error: Exception) : SourceTestState
    data class Success(val result: SourceTestResult) : SourceTestState
}
