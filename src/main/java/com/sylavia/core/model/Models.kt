package com.sylavia.core.model

/** Host de uma URL, sem scheme, userinfo, porta, caminho, query e fragmento; null se vazio. */
internal fun urlHost(url: String): String? {
    val afterScheme = url.substringAfter("://", "")
    if (afterScheme.isEmpty()) return null
    // Path, query and fragment are cut first, so an '@' inside them never splits the host.
    return afterScheme
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('@')
        // A bracketed IPv6 literal keeps its colons; otherwise the port is cut at the first colon.
        .let { if (it.startsWith('[') && ']' in it) it.substringBefore(']') + ']' else it.substringBefore(':') }
        .takeIf { it.isNotEmpty() }
}
