/*
 * Exception holding a TMDBError; its message is the error's name.
 */
package com.sylavia.core.network

class TMDBException(val error: TMDBError, cause: Throwable? = null) : Exception(error.name, cause)
