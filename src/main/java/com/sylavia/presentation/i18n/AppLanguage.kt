package com.sylavia.presentation.i18n

/**
 * Langues d'interface disponibles. Le `code` est une étiquette BCP-47 (ISO 639-1) ;
 * `nativeName` est le nom de la langue dans sa propre langue (affichage dans le sélecteur).
 */
enum class AppLanguage(val code: String, val nativeName: String) {
    /**
     * The order of `entries` follows this declaration; codes are unique, so at most one entry
     * matches in `fromCode`.
     */
    French("fr", "Français"),
    English("en", "English"),
    Spanish("es", "Español"),
    German("de", "Deutsch"),
    Italian("it", "Italiano"),
    Portuguese("pt", "Português");

    companion object {
        /**
         * Résout une étiquette BCP-47 (ex. `fr-FR`, `en_US`) vers une langue supportée,
         * ou `null` si aucune ne correspond. Ignore les variantes pays/écriture (`zh-Hans-CN` → `zh`).
         */
        fun fromCode(code: String?): AppLanguage? {
            if (code == null) return null
            // Keeps only the text before the first '-' and then before the first '_', so "pt-BR"
            // and "pt_BR" both give "pt".
            val base = code.substringBefore('-').substringBefore('_')
            // The comparison ignores case, so "FR" matches French.
            return entries.firstOrNull { it.code.equals(base, ignoreCase = true) }
        }

        /**
         * Langue effective : préférence utilisateur si définie, sinon la langue système si
         * supportée, sinon l'anglais.
         */
        fun resolve(preference: AppLanguage?, systemLanguageTag: String?): AppLanguage =
            preference ?: fromCode(systemLanguageTag) ?: English
    }
}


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
