package com.sylavia.core.sync

/** The id-set tables; rows are opaque content ids scoped by profile. */
enum class LibraryTable(val tableName: String) {
    /**
     * tableName is the string form of each table; keep it stable.
     */
    Favorites("favorites"),
    WatchLater("watch_later"),
}
