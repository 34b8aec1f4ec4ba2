package com.sylavia.presentation.i18n

import com.sylavia.core.network.M3UError
import com.sylavia.core.network.XtreamError

/** Erreurs de l'écran de connexion (Xtream, M3U ou saisie invalide). */
sealed interface LoginError {
    /**
     * Wraps the network layer's own error types so the screen can map each one to text.
     */
    data class Xtream(val error: XtreamError) : LoginError
    data class M3U(val error: M3UError) : LoginError
    /**
     * Form validation failures carry no underlying error.
     */
    data object MissingFields : LoginError
    data object InvalidHost : LoginError
    data object InvalidM3UUrl : LoginError
    data object Unknown : LoginError
}
