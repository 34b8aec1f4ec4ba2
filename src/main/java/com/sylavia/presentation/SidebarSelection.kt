/*
 * Sealed set of sidebar choices: three fixed lists, plus type-scoped hub, all-of-type and category
 * entries, so an exhaustive when must handle each.
 */
package com.sylavia.presentation

import com.sylavia.core.model.ContentType

sealed interface SidebarSelection {
    data object ContinueWatching : SidebarSelection

    data object Favorites : SidebarSelection

    data object WatchLater : SidebarSelection

    data class Hub(
        val type: ContentType,
    ) : SidebarSelection

    data class AllOfType(
        val type: ContentType,
    ) : SidebarSelection

    data class CategorySelection(
        val type: ContentType,
        val categoryId: String,
    ) : SidebarSelection
}
