package com.sylavia.core.player

/** State of a [PlayerEngine]; [Error.message] carries the engine's error code. */
sealed interface PlaybackState {
    data object Idle : PlaybackState
    data object Loading : PlaybackState
    data object Playing : PlaybackState
    data object Paused : PlaybackState
    data class Error(val message: String) : PlaybackState
}
