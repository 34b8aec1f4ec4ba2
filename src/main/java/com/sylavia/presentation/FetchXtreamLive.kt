package com.sylavia.presentation

import com.sylavia.core.model.Channel
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.LoadingStage

/**
 * Live-stream fetch runs as one fetchXtreamPlaylistStep, reported under LoadingStage.LiveChannels.
 */
suspend fun fetchXtreamLive(model: MainViewModel, client: XtreamClient, totalSteps: Double): List<Channel> =
    model.fetchXtreamPlaylistStep(totalSteps, LoadingStage.LiveChannels) {
        client.fetchLiveStreams()
    }
