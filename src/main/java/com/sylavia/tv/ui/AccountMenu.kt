/*
 * Builds the TV account dropdown from an AccountMenu value, which carries display flags and one
 * callback per action. AccountMenuItems reads those flags to decide which rows appear, and passes
 * each row's callback to onAction instead of calling it directly. SignOutAction is a thin suspend
 * wrapper around the sync coordinator's sign-out.
 */
package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSDropdownMenuRow
import com.sylavia.presentation.SyncCoordinator
import com.sylavia.presentation.i18n.Strings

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

/** The rows of the account dropdown; each choice goes through [onAction], which closes the menu first. */
@Composable
fun AccountMenuItems(menu: AccountMenu, strings: Strings, onAction: (() -> Unit) -> Unit) {
    /**
     * Switch profile is the one row shown in every state.
     */
    DSDropdownMenuRow(text = strings.switchProfile, onClick = { onAction(menu.onSwitchProfile) })
    /**
     * The signed-in state shows the account and sign-out rows; the signed-out state shows only
     * sign in.
     */
    if (menu.isSignedIn) {
        DSDropdownMenuRow(
            text = strings.zoltAccount,
            onClick = { onAction(menu.onOpenAccount) },
            selected = menu.isAccountPageActive,
        )
        DSDropdownMenuRow(text = strings.signOut, onClick = { onAction(menu.onSignOut) })
    } else {
        DSDropdownMenuRow(text = strings.signIn, onClick = { onAction(menu.onSignIn) })
    }
    /**
     * Pro accounts never see the upgrade row.
     */
    if (!menu.isPro) {
        DSDropdownMenuRow(text = strings.proUpgrade, onClick = { onAction(menu.onUpgrade) }, icon = ZoltIcons.Sparkle)
    }
}

class SignOutAction(private val sync: SyncCoordinator) {
    /**
     * This is a suspend function, so it must be called from a coroutine.
     */
    suspend fun run() {
        sync.signOut()
    }
}
