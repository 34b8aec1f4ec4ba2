package com.sylavia.presentation

import com.sylavia.core.model.Channel
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.LoadingStage

/**
 * Movies stage: VOD streams load through the same shared Xtream step.
 */
suspend fun MainViewModel.vodStep(
    client: XtreamClient,
    totalSteps: Double,
): List<Channel> = fetchXtreamPlaylistStep(totalSteps, LoadingStage.Movies) { client.fetchVODStreams() }
