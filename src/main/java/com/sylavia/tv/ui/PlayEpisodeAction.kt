package com.sylavia.tv.ui

import com.sylavia.core.model.Episode

/**
 * Binds one episode to `play` as a no-argument click handler.
 */
internal class PlayEpisodeAction(
    private val play: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() { play(episode) }
}
