package com.sylavia.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.sylavia.core.cache.CacheManager
import com.sylavia.core.catalog.StreamQuality
import com.sylavia.core.model.PlaybackBookmark
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.player.MediaTrack
import com.sylavia.core.player.PlaybackState
import com.sylavia.core.player.PlayerEngine
import com.sylavia.core.player.VideoAspectMode
import com.sylavia.core.player.VideoSize
import com.sylavia.presentation.i18n.Strings

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/** Holds playback state and progress persistence for the player screen. */
class PlayerViewModel(
    private val request: PlayerRequest,
    private val engine: PlayerEngine,
    private val cacheManager: CacheManager,
    private val scope: CoroutineScope,
    private val syncHooks: LibrarySyncHooks = LibrarySyncHooks.None,
    private val onWatchProgressChanged: () -> Unit = {},
    private val canSaveProgress: () -> Boolean = { true },
    private val clock: Clock = Clock.System,
) {
    var playbackState by mutableStateOf<PlaybackState>(PlaybackState.Idle)
        private set
    var audioTracks by mutableStateOf<List<MediaTrack>>(emptyList())
        private set
    var selectedAudioTrack by mutableStateOf<Int?>(null)
        private set
    var subtitleTracks by mutableStateOf<List<MediaTrack>>(emptyList())
        private set
    var selectedSubtitleTrack by mutableStateOf<Int?>(null)
        private set
    var videoSize by mutableStateOf<VideoSize?>(null)
        private set
    var aspectMode by mutableStateOf(VideoAspectMode.fromStorageKey(cacheManager.loadVideoAspectMode()))
        private set

    /** Last position reported by the player, in seconds, for the seek bar. */
    var currentPosition by mutableDoubleStateOf(0.0)
        private set

    /** Playable length of the current stream, in seconds. */
    var duration by mutableDoubleStateOf(0.0)
        private set

    /** How far the player has retained data beyond the playhead, when available. */
    var bufferedPosition by mutableStateOf<Double?>(null)
        private set

    /** Temporary data-underrun state; unknown and permanent stream failures remain [PlaybackState.Error]. */
    var isRebuffering by mutableStateOf(false)
        private set

    // A stored level is clamped to 0..1, and full volume is the default when nothing is stored.
    var volume by mutableFloatStateOf(cacheManager.loadPlayerVolume()?.coerceIn(0f, 1f) ?: 1f)
        private set
    var playbackRate by mutableFloatStateOf(1f)
        private set

    /**
     * Content id of the stream currently playing.
     *
     * Seeded from the request and updated when the user switches quality or
     * moves to another episode.
     */
    var currentContentId by mutableStateOf(request.contentId)
        private set
    var title by mutableStateOf(request.title)
        private set
    private var season = request.season
    private var episodeNumber = request.episodeNumber
    var qualityVariants by mutableStateOf(request.qualityVariants.orEmpty())
        private set
    private var streamURL = request.streamURL
    private val failedContentIds = mutableSetOf<String>()
    private val replacedContentIds = mutableSetOf<String>()

    /** Set when playback falls back from a failing variant, so the toolbar can show the change. */
    var qualityFallback by mutableStateOf<Pair<QualityVariantItem, QualityVariantItem>?>(null)
        private set

    private var startupJob: Job? = null
    private var hasStarted = false
    private var progressJob: Job? = null
    private var bookmarkJob: Job? = null
    private var isStopped = false

    val subtitle: String? get() = request.seriesTitle

    /** Whether progress is saved and restored for this playback. */
    val resumable: Boolean get() = request.resumable

    private val episodes: List<EpisodeNavItem> get() = request.seriesEpisodes.orEmpty()

    /** Index of the playing episode, matching its own id or any of its quality variants. */
    private val currentEpisodeIndex: Int
        get() = episodes.indexOfFirst {
            // An episode also matches when any of its quality variants is playing, so navigation
            // still works after a quality switch.
            it.contentId == currentContentId ||
                it.qualityVariants?.any { variant -> variant.contentId == currentContentId } == true
        }

    /** Previous episode, or null when playing the first one or a non-series. */
    val previousEpisode: EpisodeNavItem? get() = currentEpisodeIndex.takeIf { it > 0 }?.let { episodes[it - 1] }

    /** Next episode, or null when playing the last one or a non-series. */
    val nextEpisode: EpisodeNavItem? get() =
        currentEpisodeIndex.takeIf { it in 0 until episodes.size - 1 }?.let { episodes[it + 1] }

    /** True when there's anywhere to go, so the toolbar should show the nav group at all. */
    val hasEpisodeNavigation: Boolean get() = previousEpisode != null || nextEpisode != null
    val currentQualityVariant: QualityVariantItem?
        get() = qualityVariants.firstOrNull { it.contentId == currentContentId }

    init {
        // Callbacks are handled as coroutines on scope, so state changes apply in the scope's
        // context rather than in the engine callback.
        engine.onStateChange = { state -> scope.launch { handleState(state) } }
        engine.onTracksChange = { scope.launch { refreshTracks() } }
        engine.setVolume(volume)
        // Only resumable playback reads a saved position; a null result starts at zero.
        playFrom(if (request.resumable) cacheManager.resumePosition(request.contentId, request.profileId) else null)
        startTimers()
    }

    private fun handleState(state: PlaybackState) {
        playbackState = state
        if (state == PlaybackState.Playing) {
            hasStarted = true
            startupJob?.cancel()
            refreshTracks()
        }
        // An error triggers the same fallback as the startup timeout.
        if (state is PlaybackState.Error) fallBackToNextQuality()
    }

    // Starts the current stream, seeking first so it opens at the right place
    // rather than at zero followed by a visible jump.
    private fun playFrom(startAtSeconds: Double?) {
        // Zero or negative start positions mean starting from the beginning.
        val safeResume = startAtSeconds?.takeIf { it > 0 }
        // A blank User-Agent leaves the engine's own one in place.
        engine.play(streamURL, cacheManager.loadUserAgent().orEmpty(), safeResume)
        // Seed the clock immediately so the scrubber shows the right place
        // without waiting for the player clock's first timer tick.
        safeResume?.let { currentPosition = it }
        // Clear the flag before arming the timer, so an earlier stream's Playing state cannot
        // suppress this stream's fallback.
        hasStarted = false
        // This stops an earlier stream's timer from falling back the stream just opened.
        startupJob?.cancel()
        // Only fall back when there is somewhere to fall back to: if the stream
        // has not started after 15 seconds, try the next variant.
        if (qualityVariants.size > 1) {
            // With a single variant there is nothing to fall back to, so no timer is armed.
            startupJob = scope.launch {
                delay(15_000)
                // Only a stream that has not reached Playing within 15 seconds falls back.
                if (!hasStarted) fallBackToNextQuality()
            }
        }
    }

    private fun refreshTracks() {
        audioTracks = engine.audioTracks
        selectedAudioTrack = engine.selectedAudioTrack
        subtitleTracks = engine.subtitleTracks
        selectedSubtitleTrack = engine.selectedSubtitleTrack
        videoSize = engine.videoSize
    }

    fun changeAspectMode(mode: VideoAspectMode) {
        aspectMode = mode
        cacheManager.saveVideoAspectMode(mode.storageKey)
    }

    fun togglePlayPause() = engine.togglePlayPause()

    fun seek(seconds: Double) {
        engine.seek(seconds)
        // Update the clock immediately rather than on the player's next timer tick.
        // That keeps the scrubber and elapsed-time label from lagging behind a
        // jump.
        currentPosition = seconds
    }

    fun skip(seconds: Double) {
        // Stay at least one second before the end of a known duration.
        val lastMoment = if (duration > 0) duration - 1 else Double.MAX_VALUE
        // maxOf keeps the upper bound at or above zero, since coerceIn throws when max is below
        // min. With duration 0.5, lastMoment is -0.5. With duration 120 and position 115, skipping
        // +10 lands at 119.
        seek((currentPosition + seconds).coerceIn(0.0, maxOf(0.0, lastMoment)))
    }

    fun restartFromBeginning() = seek(0.0)

    fun changeVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
        engine.setVolume(volume)
        // Remember the level immediately.
        cacheManager.savePlayerVolume(volume)
    }

    // Mute and un-mute restore the previous level rather than snapping back to full.
    private var volumeBeforeMute: Float? = null
    fun toggleMute() {
        if (volume > 0f) {
            volumeBeforeMute = volume
            changeVolume(0f)
        } else {
            // When nothing was remembered, for example after sliding to zero, un-muting restores
            // full volume.
            changeVolume(volumeBeforeMute ?: 1f)
        }
    }

    fun changePlaybackRate(rate: Float) {
        playbackRate = rate
        engine.setPlaybackRate(rate)
    }

    fun selectAudioTrack(id: Int) {
        engine.selectAudioTrack(id)
        selectedAudioTrack = id
        audioLangPref = audioTracks.firstOrNull { it.id == id }?.label
    }

    /** Label of the audio track the viewer picked, handed back to the app when the player closes. */
    var audioLangPref by mutableStateOf<String?>(null)

    /** Whether the viewer prefers audio-description tracks; handed back with [audioLangPref]. */
    var preferAudioDescription by mutableStateOf(false)

    fun selectSubtitleTrack(id: Int) {
        engine.selectSubtitleTrack(id)
        selectedSubtitleTrack = id
    }

    fun playPreviousEpisode() = previousEpisode?.let(::playEpisode)
    fun playNextEpisode() = nextEpisode?.let(::playEpisode)

    /** Switches playback to [item], keeping the same on-screen player. */
    fun playEpisode(item: EpisodeNavItem) {
        // Save now, while currentContentId and the episode fields still describe the episode being
        // left.
        saveBookmarkIfNeeded()
        // Keep the viewer's preferred source type intact when the target
        // episode offers an equivalent version, otherwise fall back to any
        // resumable source so the user does not rewind.
        val currentVariant = currentQualityVariant
        val variants = item.qualityVariants.orEmpty()
        val matching = variants.firstOrNull {
            currentVariant != null && it.quality == currentVariant.quality && it.isBackup == currentVariant.isBackup
        } ?: variants.firstOrNull {
            cacheManager.resumePosition(it.contentId, request.profileId) != null
        } ?: variants.firstOrNull()
        qualityVariants = variants
        // Failures recorded for the previous episode's variants do not apply to the new list.
        failedContentIds.clear()
        currentContentId = matching?.contentId ?: item.contentId
        title = item.displayTitle
        // Keep progress saved for the next version attached to its own episode.
        season = item.season
        episodeNumber = item.episodeNumber
        // streamURL must be set before playFrom, which reads it.
        streamURL = matching?.streamURL ?: item.streamURL
        resetForNewStream()
        engine.stop()
        playFrom(if (request.resumable) cacheManager.resumePosition(currentContentId, request.profileId) else null)
        // A new episode should not inherit the previous one's speed.
        // Resetting to normal keeps expectations predictable.
        changePlaybackRate(1f)
    }

    /** Switches to another available version without changing series or episode. */
    fun selectQuality(item: QualityVariantItem) {
        // Re-selecting the playing version does nothing, so the stream is not restarted.
        if (item.contentId == currentContentId) return
        // Captured before resetForNewStream() zeroes currentPosition. Non-resumable playback
        // restarts from the beginning.
        val positionToRestore = currentPosition.takeIf { request.resumable && it > 0 }
        if (request.resumable) {
            // The old id's bookmark and progress are deleted at the next successful save.
            replacedContentIds += currentContentId
            // Carry the viewer over before playback even opens the replacement stream.
            positionToRestore?.let {
                // The bookmark is written under the new id right away, so an exit before the next
                // timed save still resumes the new version.
                cacheManager.upsertBookmark(PlaybackBookmark(item.contentId, it, clock.now()), request.profileId)
            }
        }
        currentContentId = item.contentId
        streamURL = item.streamURL
        resetForNewStream()
        engine.stop()
        playFrom(positionToRestore)
        request.qualityChoiceKey?.let { choiceKey ->
            cacheManager.saveLiveVersionChoice(choiceKey, item.contentId, request.profileId)
            // Listeners are notified only when a choice key exists and the choice was saved.
            onWatchProgressChanged()
        }
    }

    private fun fallBackToNextQuality() {
        // There is no fallback when the playing id is not among the known variants.
        val failed = currentQualityVariant ?: return
        // Each failure removes one candidate, so repeated errors walk the list and stop once every
        // variant has failed.
        failedContentIds += failed.contentId
        val fallback = qualityVariants
            .filterNot { it.contentId in failedContentIds }
            // Prefer the best quality; use a backup only as a last resort.
            .minByOrNull { (if (it.isBackup) 100 else 0) + StreamQuality.preference(it.qualityRank) }
            ?: return
        qualityFallback = failed to fallback
        selectQuality(fallback)
        scope.launch {
            delay(5_000)
            // Only clear our own notice.
            // The user may already have picked something else manually.
            if (qualityFallback?.second == fallback) qualityFallback = null
        }
    }

    /** Reopens the current stream at the position being watched right now. */
    fun restart() {
        // Read the live position from the engine; the Compose state is only updated periodically.
        val livePosition = engine.currentPositionSeconds
        engine.stop()
        resetForNewStream()
        // Reopen at the same place rather than jumping to zero first.
        // That avoids a visible restart.
        playFrom(livePosition)
        changePlaybackRate(1f)
    }

    private fun resetForNewStream() {
        currentPosition = 0.0
        duration = 0.0
        bufferedPosition = null
        isRebuffering = false
        audioTracks = emptyList()
        subtitleTracks = emptyList()
        selectedAudioTrack = null
        selectedSubtitleTrack = null
        playbackState = PlaybackState.Loading
    }

    fun stop() {
        // Repeated calls return early, so engine.release() runs at most once.
        if (isStopped) return
        isStopped = true
        startupJob?.cancel()
        progressJob?.cancel()
        bookmarkJob?.cancel()
        // This must run before engine.stop(), because stopping clears the engine's clock and the
        // zero position would then skip the save.
        saveBookmarkIfNeeded()
        engine.stop()
        engine.release()
    }

    /** Called when the player screen goes away: same as [stop]. */
    fun release() = stop()

    private fun startTimers() {
        progressJob = scope.launch {
            while (isActive) {
                syncProgressFromEngine()
                delay(250)
            }
        }
        if (request.resumable) {
            // Save progress on a timer rather than on every frame to limit database and network
            // work.
            // The final partly-elapsed interval is covered by saving again on exit.
            bookmarkJob = scope.launch {
                while (isActive) {
                    // The first save comes 10 seconds after start, not immediately.
                    delay(10_000)
                    saveBookmarkIfNeeded()
                }
            }
        }
    }

    /** Copies the player's latest clock and state into Compose state. */
    internal fun syncProgressFromEngine() {
        val position = engine.currentPositionSeconds
        val playableDuration = engine.durationSeconds
        // Thresholds skip Compose writes for tiny changes. While paused, jitter under 0.05 seconds
        // does not recompose the scrubber.
        if (abs(position - currentPosition) >= 0.05) currentPosition = position
        // Small drifts in reported duration, under 0.25 seconds, are ignored for the same reason.
        if (abs(playableDuration - duration) >= 0.25) duration = playableDuration
        val buffered = engine.bufferedSeconds
        if (buffered != bufferedPosition) bufferedPosition = buffered
        val rebuffering = engine.isRebuffering
        if (rebuffering != isRebuffering) isRebuffering = rebuffering
    }

    internal fun saveBookmarkIfNeeded() {
        if (!request.resumable || !canSaveProgress()) return
        // Never persist a position on the engine's cleared clock.
        val position = engine.currentPositionSeconds
        // Zero or negative positions are skipped, whether from a cleared clock or from nothing
        // having played yet.
        if (position <= 0) return
        cacheManager.upsertBookmark(
            PlaybackBookmark(currentContentId, position, clock.now()),
            profileId = request.profileId,
        )
        // Drop bookmarks and progress of versions replaced by a quality switch.
        (replacedContentIds - currentContentId).forEach { contentId ->
            cacheManager.removeBookmark(contentId, request.profileId)
            cacheManager.removeWatchProgress(contentId, request.profileId)
            syncHooks.deleteWatchProgress(contentId, request.profileId)
        }
        // Cleared after deletion so each replaced id is removed once.
        replacedContentIds.clear()
        // A zero duration is normal while metadata loads.
        // Saving then would discard real progress.
        val totalDuration = engine.durationSeconds
        // The bookmark above is still saved when duration is unknown; only watch progress waits.
        if (totalDuration <= 0) return

        val progress = WatchProgress(
            id = currentContentId,
            title = title,
            posterURL = request.posterURL,
            streamURL = streamURL,
            positionSeconds = position,
            durationSeconds = totalDuration,
            updatedAt = clock.now(),
            resumable = request.resumable,
            seriesId = request.seriesId,
            seriesTitle = request.seriesTitle,
            season = season,
            episodeNumber = episodeNumber,
        )
        // Streams that are no longer in progress must leave the cache and the
        // remote sync too.
        if (progress.isInProgress) {
            cacheManager.upsertWatchProgress(progress, request.profileId)
            syncHooks.pushWatchProgress(progress, request.profileId)
        } else {
            cacheManager.removeWatchProgress(currentContentId, request.profileId)
            syncHooks.deleteWatchProgress(currentContentId, request.profileId)
        }
        // Listeners hear about both saved and removed progress.
        onWatchProgressChanged()
    }
}

internal fun qualityLabels(items: List<QualityVariantItem>, strings: Strings): Map<String, String> {
    val base = items.associate {
        it.contentId to ((it.quality ?: strings.qualityDefault) + if (it.isBackup) " (${strings.qualityBackup})" else "")
    }
    // Counted over base, which is keyed by id, so a repeated contentId counts only once.
    val counts = base.values.groupingBy { it }.eachCount()
    val seen = mutableMapOf<String, Int>()
    // Labels that occur more than once get a running number appended
    return items.associate {
        val label = base.getValue(it.contentId)
        // merge starts at 1 and adds 1 per repeat, so two "HD" items become "HD 1" and "HD 2" in
        // list order. The first occurrence is numbered too.
        it.contentId to if (counts.getValue(label) > 1) "$label ${seen.merge(label, 1, Int::plus)}" else label
    }
}

internal fun versionLabels(versions: List<Triple<String, String?, String?>>, strings: Strings): Map<String, String> {
    val base = versions.associate { (id, language, quality) ->
        val languageLabel = if (language == null) strings.originalVersion else strings.contentLanguage(language) ?: strings.originalVersion
        id to listOfNotNull(languageLabel, quality).joinToString(" · ")
    }
    val counts = base.values.groupingBy { it }.eachCount()
    val seen = mutableMapOf<String, Int>()
    // Labels that occur more than once get a running number appended
    return versions.associate { (id, _, _) ->
        val label = base.getValue(id)
        id to if (counts.getValue(label) > 1) "$label ${seen.merge(label, 1, Int::plus)}" else label
    }
}
