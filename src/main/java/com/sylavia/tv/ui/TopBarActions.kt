package com.sylavia.tv.ui

/** Actions a top-bar entry can trigger. */
class TopBarActions(
    val onSearch: () -> Unit,
    val onReload: () -> Unit,
    val onToggleMute: () -> Unit,
    val onOpenSettings: () -> Unit
)
