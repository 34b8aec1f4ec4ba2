package com.sylavia.tv.ui

/**
 * Private, so only this file can name it.
 */
private enum class PlayerPanel { Tracks, Speed }
