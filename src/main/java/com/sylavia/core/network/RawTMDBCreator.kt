/*
 * A TMDB creator entry, keeping only the name, which defaults to empty.
 */
package com.sylavia.core.network

import kotlinx.serialization.Serializable

@Serializable
internal class RawTMDBCreator(val name: String = "")
