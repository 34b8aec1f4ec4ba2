/*
 * Models the one modal on top as a sealed set of nine cases, so an exhaustive when over MainModal
 * must handle each; cases with data carry what the modal opens with.
 */
package com.sylavia.tv.ui

import com.sylavia.core.model.IPTVSource
import com.sylavia.core.model.Profile
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.presentation.LibraryList

/**
 * The modal that is currently on top.
 */
sealed interface MainModal {
    /**
     * Data objects compare equal and print by name, so modals without data need no fields.
     */
    data object ProfileSwitcher : MainModal
    data class ProfileEditor(val profile: Profile?) : MainModal
    data class SourceEditor(val source: IPTVSource?) : MainModal
    data object Auth : MainModal
    data class Qr(val role: QRLoginRole) : MainModal
    data class Pro(val reason: ProReason?) : MainModal
    data class ContentMenu(val target: ContentMenuTarget) : MainModal
    data class ListFull(val list: LibraryList) : MainModal
    data object Update : MainModal
}
