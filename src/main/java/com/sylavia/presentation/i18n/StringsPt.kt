package com.sylavia.presentation.i18n

object StringsPt : Strings by StringsEn
