package com.sylavia.presentation.i18n

import com.sylavia.core.sync.AuthErrorKind

/**
 * Message d'authentification destiné à l'interface : erreur typée ([AuthErrorKind]),
 * texte brut, confirmation de création de compte ou cas inconnu.
 */
sealed interface AuthMessage {
    /**
     * Carries a typed kind so the text can be chosen per language, unlike Raw.
     */
    data class Error(val kind: AuthErrorKind) : AuthMessage
    /** Message d'erreur fourni tel quel. */
    data class Raw(val text: String) : AuthMessage
    data object AccountCreatedConfirmEmail : AuthMessage
    data object Unknown : AuthMessage
}
