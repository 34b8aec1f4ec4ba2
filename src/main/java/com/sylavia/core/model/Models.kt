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
        .substringBefore(':')
        .takeIf { it.isNotEmpty() }
}
