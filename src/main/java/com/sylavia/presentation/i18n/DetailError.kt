package com.sylavia.presentation.i18n

/** Clés d'erreur de l'écran de détail (film ou série). */
enum class DetailError {
    MovieLoadFailed,
    /**
     * Kept apart from SeriesLoadFailed so each case can get its own message.
     */
    SeriesUnavailableForAccount,
    SeriesLoadFailed,
}
