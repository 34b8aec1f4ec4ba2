package com.sylavia.presentation

import com.sylavia.core.model.Series
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.LoadingStage

/**
 * Series stage of the shared Xtream loading step; totalSteps passes through unchanged.
 */
suspend fun MainViewModel.seriesListStep(
    client: XtreamClient,
    totalSteps: Double,
): List<Series> = fetchXtreamPlaylistStep(totalSteps, LoadingStage.Series) { client.fetchSeries() }
