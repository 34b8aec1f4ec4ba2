package com.sylavia.presentation

import com.sylavia.core.catalog.LiveVariant

/**
 * Small EPG read: fetches the short EPG for each variant in [order] and stops at the
 * first one that has a program.
 */
 suspend fun MainViewModel.loadShortEPG(order: List<LiveVariant>) {
    for (v in order) {
        val info = fetchShortEPG(v.channel.id)
        // A later variant is fetched only when every earlier one had no program.
        if (info.hasProgram) {
            return
        }
    }
}
