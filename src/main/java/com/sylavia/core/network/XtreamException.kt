/*
 * Wraps an XtreamError, using the error's name as the exception message and keeping an optional
 * cause.
 */
package com.sylavia.core.network

class XtreamException(
    val error: XtreamError,
    cause: Throwable? = null,
) : Exception(error.name, cause)
