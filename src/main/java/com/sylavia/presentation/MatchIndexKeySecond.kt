package com.sylavia.presentation

import com.sylavia.core.catalog.CatalogMatcher

/**
 * Keys titles with displayTitleKey unchanged, the same key MatchIndexKeyFirst produces.
 */
private class MatchIndexKeySecond(private val matcher: CatalogMatcher) : (String) -> String {
    override fun invoke(title: String): String = matcher.displayTitleKey(title)
}
