package com.sylavia.tv.ui

/** The HUD rows the selection cursor moves between. */
private enum class HudRow { Center, Timeline, Bottom }
