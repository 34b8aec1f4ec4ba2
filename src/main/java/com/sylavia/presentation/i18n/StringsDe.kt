package com.sylavia.presentation.i18n

object StringsDe : Strings by StringsEn
