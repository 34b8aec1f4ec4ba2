package com.sylavia.core.player

/** One A/V track as presented to the UI. `id` is engine-specific. */
data class MediaTrack(val id: Int, val label: String)
