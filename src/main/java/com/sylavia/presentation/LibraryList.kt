/*
 * Names the two library lists an item can be put in.
 */
package com.sylavia.presentation

enum class LibraryList {
    Favorites,
    WatchLater,
}
