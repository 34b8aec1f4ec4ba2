/*
 * Reasons a TMDB call fails, carried in TMDBException's error field.
 */
package com.sylavia.core.network

enum class TMDBError { MissingAPIKey, NotFound, RequestFailed, MalformedResponse }
