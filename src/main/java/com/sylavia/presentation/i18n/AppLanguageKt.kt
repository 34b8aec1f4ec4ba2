@file:JvmName("AppLanguageKt")

package com.sylavia.presentation.i18n

/** Tag de langue TMDB (locale) pour cette langue d'interface. */
val AppLanguage.tmdbLanguage: String
    get() = when (this) {
        // There is no else branch, so a new AppLanguage entry will not compile until it gets a
        // locale here.
        AppLanguage.French -> "fr-FR"
        AppLanguage.English -> "en-US"
        AppLanguage.Spanish -> "es-ES"
        AppLanguage.German -> "de-DE"
        AppLanguage.Italian -> "it-IT"
        // Portuguese uses the Brazilian locale, while every other entry uses its own country.
        AppLanguage.Portuguese -> "pt-BR"
    }

/** Nom de la langue de contenu associée à cette langue d'interface, exprimé en français. */
val AppLanguage.contentLanguage: String
    get() = when (this) {
        // These names are always in French, whatever the interface language; English gives
        // "Anglais".
        AppLanguage.French -> "Français"
        AppLanguage.English -> "Anglais"
        AppLanguage.Spanish -> "Espagnol"
        AppLanguage.German -> "Allemand"
        AppLanguage.Italian -> "Italien"
        AppLanguage.Portuguese -> "Portugais"
    }

/** Table de chaînes correspondant à cette langue. */
fun AppLanguage.strings(): Strings = when (this) {
    AppLanguage.French -> StringsFr
    AppLanguage.English -> StringsEn
    AppLanguage.Spanish -> StringsEs
    AppLanguage.German -> StringsDe
    AppLanguage.Italian -> StringsIt
    AppLanguage.Portuguese -> StringsPt
}
