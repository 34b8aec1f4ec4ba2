package com.sylavia.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.sylavia.android.platform.player.Media3PlayerEngine
import com.sylavia.presentation.PlayerViewModel
import com.sylavia.tv.TvState

private class TvPlayerScreenDisposable(
    private val viewModel: PlayerViewModel,
    private val engine: Media3PlayerEngine,
    private val state: TvState,
) : DisposableEffectResult {
    override fun dispose() {
            // The view model is stopped before the engine is released. The version counter is
            // bumped on every dispose.
            viewModel.stop()
            engine.release()
            state.watchProgressVersion++
    }
}
