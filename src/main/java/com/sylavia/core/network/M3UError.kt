package com.sylavia.core.network

/** Vocabulário de erros publicados pelo parser de playlist M3U. */
enum class M3UError {
    /**
     * Covers transport failures and any response status other than 200.
     */
    HostUnreachable,
    MalformedPlaylist,
}
