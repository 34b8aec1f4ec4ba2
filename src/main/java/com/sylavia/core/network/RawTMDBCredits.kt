package com.sylavia.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `credits` block of a detail response; absent lists decode as empty. */
@Serializable
internal class RawTMDBCredits(
    val cast: List<RawTMDBCastMember> = emptyList(),
    val crew: List<RawTMDBCrewMember> = emptyList(),
)

@Serializable
internal class RawTMDBCastMember(
    val name: String = "",
    val character: String? = null,
    @SerialName("profile_path") val profilePath: String? = null,
)

@Serializable
internal class RawTMDBCrewMember(
    val name: String = "",
    val job: String? = null,
)
