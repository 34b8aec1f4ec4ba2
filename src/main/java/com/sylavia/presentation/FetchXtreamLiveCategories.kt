package com.sylavia.presentation

import com.sylavia.core.model.Category
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.LoadingStage

/**
 * Live categories use the caller's totalSteps and are reported as LoadingStage.Categories.
 */
suspend fun fetchXtreamLiveCategories(model: MainViewModel, client: XtreamClient, totalSteps: Double): List<Category> =
    model.fetchXtreamPlaylistStep(totalSteps, LoadingStage.Categories) {
        client.fetchLiveCategories()
    }
