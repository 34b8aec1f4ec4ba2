package com.sylavia.presentation.i18n

object StringsIt : Strings by StringsEn
