package com.sylavia.presentation.i18n

object StringsEs : Strings by StringsEn
