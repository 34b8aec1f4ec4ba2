package com.sylavia.android.platform.player

import android.content.Context
import android.view.SurfaceView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.sylavia.core.player.MediaTrack
import com.sylavia.core.player.PlaybackState
import com.sylavia.core.player.PlayerEngine
import com.sylavia.core.player.VideoSize
import java.util.Locale

/**
 * [PlayerEngine] over an ExoPlayer. It is built, driven and released on the main thread; its
 * callbacks run there too. [userAgent] is sent with every request unless [play] names another.
 * Track ids number the supported tracks of one type in the order the player lists them.
 * [PlaybackState.Error] carries the ExoPlayer error code name, such as
 * `ERROR_CODE_IO_BAD_HTTP_STATUS`.
 */
class Media3PlayerEngine(context: Context, private val userAgent: String) : PlayerEngine {
    private val http = DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setAllowCrossProtocolRedirects(true)
    private val player: ExoPlayer = ExoPlayer.Builder(context.applicationContext)
        .setMediaSourceFactory(DefaultMediaSourceFactory(http))
        .build()

    override var state: PlaybackState = PlaybackState.Idle
        private set
    override var onStateChange: (PlaybackState) -> Unit = {}
    override var onTracksChange: () -> Unit = {}

    /** Subtitle cues to draw now (Compose state, read by [SubtitleOverlay]). */
    var cues by mutableStateOf<List<Cue>>(emptyList())
        private set

    // True once the current stream reached READY: later buffering is a rebuffer, not loading.
    private var started = false
    private var released = false

    init {
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                if (events.containsAny(
                        Player.EVENT_PLAYBACK_STATE_CHANGED,
                        Player.EVENT_PLAY_WHEN_READY_CHANGED,
                        Player.EVENT_PLAYER_ERROR,
                    )
                ) publishState()
                // The video size is read with the tracks, so a size found later is reported too.
                if (events.containsAny(Player.EVENT_TRACKS_CHANGED, Player.EVENT_VIDEO_SIZE_CHANGED)) onTracksChange()
            }

            override fun onCues(cueGroup: CueGroup) {
                cues = cueGroup.cues
            }
        })
    }

    private fun publishState() {
        if (player.playbackState == Player.STATE_READY) started = true
        val next = player.playerError?.let { PlaybackState.Error(it.errorCodeName) } ?: when (player.playbackState) {
            Player.STATE_IDLE -> PlaybackState.Idle
            Player.STATE_BUFFERING -> when {
                !started -> PlaybackState.Loading
                player.playWhenReady -> PlaybackState.Playing
                else -> PlaybackState.Paused
            }
            Player.STATE_READY -> if (player.playWhenReady) PlaybackState.Playing else PlaybackState.Paused
            // The end of the stream holds the last frame like a pause.
            else -> PlaybackState.Paused
        }
        if (next != state) {
            state = next
            onStateChange(next)
        }
    }

    override val currentPositionSeconds: Double get() = player.currentPosition / 1000.0

    /** 0 while the duration is unknown (live streams). */
    override val durationSeconds: Double
        get() = player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 } ?: 0.0

    override val bufferedSeconds: Double?
        get() = if (player.playbackState == Player.STATE_IDLE) null else player.bufferedPosition / 1000.0

    override val isRebuffering: Boolean get() = started && player.playbackState == Player.STATE_BUFFERING

    override val videoSize: VideoSize?
        get() = player.videoSize.takeIf { it.width > 0 && it.height > 0 }
            ?.let { VideoSize(it.width, it.height, it.pixelWidthHeightRatio.toDouble()) }

    /** The supported tracks of [type], each with its group and its index in the group. */
    private fun tracks(type: Int): List<Triple<MediaTrack, Tracks.Group, Int>> =
        player.currentTracks.groups.filter { it.type == type }
            .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
            .mapIndexed { id, (group, index) -> Triple(MediaTrack(id, label(group, index, id)), group, index) }

    private fun label(group: Tracks.Group, index: Int, id: Int): String {
        val format = group.getTrackFormat(index)
        val language = format.language?.takeUnless { it == C.LANGUAGE_UNDETERMINED }
            ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.getDefault()) }
        return listOfNotNull(language, format.label).filter { it.isNotBlank() }.distinct()
            .joinToString(" · ").ifEmpty { "${id + 1}" }
    }

    override val audioTracks: List<MediaTrack> get() = tracks(C.TRACK_TYPE_AUDIO).map { it.first }
    override val subtitleTracks: List<MediaTrack> get() = tracks(C.TRACK_TYPE_TEXT).map { it.first }
    override val selectedAudioTrack: Int? get() = selected(C.TRACK_TYPE_AUDIO)
    override val selectedSubtitleTrack: Int? get() = selected(C.TRACK_TYPE_TEXT)

    private fun selected(type: Int): Int? =
        tracks(type).firstOrNull { (_, group, index) -> group.isTrackSelected(index) }?.first?.id

    override fun play(url: String, userAgent: String, startAtSeconds: Double?) {
        if (released) return
        // A blank per-play agent keeps the engine's own.
        http.setUserAgent(userAgent.ifBlank { this.userAgent })
        started = false
        cues = emptyList()
        player.setMediaItem(MediaItem.fromUri(url), startAtSeconds?.let { (it * 1000).toLong() } ?: C.TIME_UNSET)
        player.playWhenReady = true
        player.prepare()
    }

    override fun togglePlayPause() {
        if (!released) Util.handlePlayPauseButtonAction(player)
    }

    override fun seek(toSeconds: Double) {
        if (!released) player.seekTo((toSeconds * 1000).toLong())
    }

    override fun setVolume(volume: Float) {
        if (!released) player.volume = volume
    }

    override fun setPlaybackRate(rate: Float) {
        if (!released) player.setPlaybackSpeed(rate)
    }

    override fun selectAudioTrack(id: Int) = select(C.TRACK_TYPE_AUDIO, id)

    /** An id that names no subtitle track (the UI's "none" is -1) turns subtitles off. */
    override fun selectSubtitleTrack(id: Int) = select(C.TRACK_TYPE_TEXT, id)

    private fun select(type: Int, id: Int) {
        if (released) return
        val track = tracks(type).firstOrNull { it.first.id == id }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, track == null)
            .apply { if (track != null) setOverrideForType(TrackSelectionOverride(track.second.mediaTrackGroup, track.third)) }
            .build()
    }

    /** Stops and forgets the stream, so the position reads 0 afterwards. */
    override fun stop() {
        if (released) return
        player.stop()
        player.clearMediaItems()
        started = false
        cues = emptyList()
        publishState()
    }

    /** Shows the video on [surface]; null detaches it. */
    fun attach(surface: SurfaceView?) {
        if (released) return
        if (surface == null) player.clearVideoSurface() else player.setVideoSurfaceView(surface)
    }

    /** Frees the player; later calls do nothing, so it may be called more than once. */
    override fun release() {
        if (released) return
        released = true
        cues = emptyList()
        player.release()
    }
}
