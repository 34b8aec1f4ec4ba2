package com.sylavia.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class RawTMDBRecommendations(val results: List<RawTMDBRecommendation> = emptyList())

/** Movies carry [title], shows [name]; the caller picks one. */
@Serializable
internal class RawTMDBRecommendation(
    val id: Int,
    val title: String? = null,
    val name: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
)
