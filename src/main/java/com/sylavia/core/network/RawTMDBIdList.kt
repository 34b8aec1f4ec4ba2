package com.sylavia.core.network

import kotlinx.serialization.Serializable

/** A result page of which only the ids are read. */
@Serializable
internal class RawTMDBIdList(val results: List<RawTMDBId> = emptyList())
