package com.sylavia.tv.ui

/** State and actions of the TV account menu. */
class AccountMenu(
    val statusLabel: String,
    val isSignedIn: Boolean,
    val isPro: Boolean,
    val isAccountPageActive: Boolean,
    val onSwitchProfile: () -> Unit,
    val onOpenAccount: () -> Unit,
    val onSignIn: () -> Unit,
    val onSignOut: () -> Unit,
    val onUpgrade: () -> Unit,
)
