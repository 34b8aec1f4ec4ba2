package com.sylavia.presentation

import com.sylavia.core.model.Category
import com.sylavia.core.network.XtreamClient
import com.sylavia.presentation.i18n.LoadingStage

/**
 * VOD categories load under the Categories stage, not a VOD-specific one.
 */
suspend fun MainViewModel.vodCategoriesStep(
    client: XtreamClient,
    totalSteps: Double,
): List<Category> = fetchXtreamPlaylistStep(totalSteps, LoadingStage.Categories) { client.fetchVODCategories() }
