package com.sylavia.presentation

import com.sylavia.core.model.Category
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.LoadingStage

/**
 * Series categories report the same LoadingStage.Categories stage as the live-category fetch.
 */
suspend fun fetchXtreamSeriesCategories(model: MainViewModel, client: XtreamClient, totalSteps: Double): List<Category> =
    model.fetchXtreamPlaylistStep(totalSteps, LoadingStage.Categories) {
        client.fetchSeriesCategories()
    }
