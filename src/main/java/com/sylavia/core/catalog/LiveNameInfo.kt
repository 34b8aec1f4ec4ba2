package com.sylavia.core.catalog

/** Parsed view of a live channel's raw name. */
internal data class LiveNameInfo(
    val groupingKey: String,
    val title: String,
    val region: String?,
    val language: String?,
    val quality: String?,
    val qualityRank: Int,
    val isBackup: Boolean,
)
