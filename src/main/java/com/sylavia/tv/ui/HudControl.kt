package com.sylavia.tv.ui

/** The control buttons of the HUD. */
private enum class HudControl { Back, PlayPause, Forward, Speed, Options }
