package com.sylavia.presentation.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** CompositionLocal portant la table de chaînes de l'interface ; par défaut le français. */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf { StringsFr }
