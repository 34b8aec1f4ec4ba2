package com.sylavia.core.player

/**
 * Video playback engine abstraction.
 */
interface PlayerEngine {
    /**
     * Read this to show the current playback state; onStateChange delivers each later change.
     */
    val state: PlaybackState

    /** Current position, seconds. */
    val currentPositionSeconds: Double

    /** Total duration, seconds. */
    val durationSeconds: Double

    /**
     * The track lists can change; onTracksChange fires when they do. An id from here is what
     * selectAudioTrack or selectSubtitleTrack takes.
     */
    val audioTracks: List<MediaTrack>
    val subtitleTracks: List<MediaTrack>

    /** Currently selected audio track id, null if none/unknown. */
    val selectedAudioTrack: Int?

    /** Currently selected subtitle track id; null = off. */
    val selectedSubtitleTrack: Int?

    /** Coded video dimensions + pixel aspect once known; null before. */
    val videoSize: VideoSize?
        get() = null

    /** Buffered amount in seconds when known, else null. */
    val bufferedSeconds: Double?

    fun play(url: String, userAgent: String, startAtSeconds: Double? = null)
    fun togglePlayPause()
    /**
     * Seconds, the same unit as currentPositionSeconds and durationSeconds.
     */
    fun seek(toSeconds: Double)
    fun setVolume(volume: Float)
    fun setPlaybackRate(rate: Float)
    fun selectAudioTrack(id: Int)
    fun selectSubtitleTrack(id: Int)
    fun stop()
    fun release()

    /** Called with the new state whenever playback state changes. */
    var onStateChange: (PlaybackState) -> Unit

    /** Fired when the discovered track set changes. */
    var onTracksChange: () -> Unit

    val isRebuffering: Boolean
}
