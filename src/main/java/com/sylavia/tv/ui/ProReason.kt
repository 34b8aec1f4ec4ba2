package com.sylavia.tv.ui

/** Why a Pro upgrade is being offered. */
enum class ProReason { Favorites, WatchLater, Sources, Profiles }
