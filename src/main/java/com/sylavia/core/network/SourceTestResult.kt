/*
 * Bundles the live, vod and series counts into one value compared by content.
 */
package com.sylavia.core.network

data class SourceTestResult(val liveCount: Int, val vodCount: Int, val seriesCount: Int)
