package com.sylavia.core.network

/** Falha de carregamento/análise da playlist. */
class M3UException(
    val error: M3UError,
    cause: Throwable? = null,
) : Exception(error.name, cause)
