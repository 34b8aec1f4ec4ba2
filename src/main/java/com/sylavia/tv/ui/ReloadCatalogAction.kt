package com.sylavia.tv.ui

import com.sylavia.presentation.MainViewModel

class ReloadCatalogAction(private val viewModel: MainViewModel) {
    /**
     * Suspending; hands the from-scratch catalog reload to the view model.
     */
    suspend fun run() {
        viewModel.reloadCatalogFromScratch()
    }
}
