package com.sylavia.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.LiveVariant
import com.sylavia.core.model.WatchProgress
import com.sylavia.designsystem.components.DSFocusMemory
import com.sylavia.presentation.PlayerRequest
import com.sylavia.presentation.QualityVariantItem
import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.Strings
import com.sylavia.presentation.i18n.strings
import java.util.Locale

/** Mutable cross-screen state for the TV app (active account, open player, locale). */
class TvState(val env: TvEnvironment) {
    var activeAccount by mutableStateOf(env.accountStore.loadActiveAccount())
    /** Bumped each time the active account is reloaded. */
    var accountVersion by mutableIntStateOf(0)
    var playing by mutableStateOf<PlayerRequest?>(null)

    var watchProgressVersion by mutableIntStateOf(0)

    var languagePreference by mutableStateOf(AppLanguage.fromCode(env.cacheManager.loadAppLanguage()))
        private set
    val language: AppLanguage
        get() {
            // languagePreference is read so the UI recomposes when the language changes.
            return AppLanguage.resolve(languagePreference, Locale.getDefault().language)
        }

    val strings: Strings
        get() = language.strings()

    fun setLanguage(language: AppLanguage?) {
        languagePreference = language
        env.cacheManager.saveAppLanguage(language?.code)
        env.sync.syncLanguage()
    }

    init {
        env.sync.setApplyAccountLanguage { setLanguage(it) }
    }

    /** Fallback focus target when the focus from before the player can't be restored. */
    val interfaceFocus = FocusRequester()

    /** Remembers focus; a snapshot is taken before the player opens and restored afterwards. */
    val focusMemory = DSFocusMemory()

    private var focusBeforePlayer: List<FocusRequester> = emptyList()

    fun openPlayer(request: PlayerRequest) {
        if (playing == null) focusBeforePlayer = focusMemory.snapshot()
        playing = request
    }

    /**
     * Restores the focus saved when the player was opened (via [focusBeforePlayer]); if that fails,
     * falls back to the [interfaceFocus] anchor.
     */
    fun restoreInterfaceFocus() {
        if (!focusMemory.restore(focusBeforePlayer)) {
            runCatching { interfaceFocus.requestFocus() }
        }
    }

    /** Playback muted from the top bar's mute button; a player opened meanwhile starts muted. */
    var muted by mutableStateOf(false)

    /** Plays [variant] of the live [group] (or its first variant), offering the group's other
     *  variants as qualities; the chosen one is remembered under the group's id. */
    fun openContent(profileId: String, group: LiveChannelGroup, variant: LiveVariant?) {
        val shown = variant ?: group.variants.first()
        openPlayer(
            PlayerRequest(
                contentId = shown.channel.id,
                title = group.title,
                streamURL = shown.channel.streamURL,
                profileId = profileId,
                resumable = false,
                qualityVariants = group.variants.map {
                    QualityVariantItem(it.channel.id, it.channel.streamURL, it.quality, it.qualityRank, it.isBackup)
                },
                posterURL = shown.channel.logoURL,
                qualityChoiceKey = group.id,
            ),
        )
    }

    /** Resumes a continue-watching entry where it was left. */
    fun resumeContent(profileId: String, item: WatchProgress) {
        openPlayer(
            PlayerRequest(
                contentId = item.id,
                title = item.title,
                streamURL = item.streamURL,
                profileId = profileId,
                resumable = item.resumable,
                season = item.season,
                episodeNumber = item.episodeNumber,
                seriesId = item.seriesId,
                seriesTitle = item.seriesTitle,
                posterURL = item.posterURL,
            ),
        )
    }

    /** Re-reads the active account from the account store, bumps [accountVersion] and
     *  refreshes the profile coordinator from disk. */
    fun reloadActiveAccount() {
        activeAccount = env.accountStore.loadActiveAccount()
        accountVersion++
        env.profileCoordinator.refreshFromDisk()
    }

    /** Audio choices the player hands back when it closes. */
    var audioLangPref: String? = null
    var audioDescPref: Boolean = false
}
