package com.sylavia.presentation.i18n

object StringsFr : Strings by StringsEn
