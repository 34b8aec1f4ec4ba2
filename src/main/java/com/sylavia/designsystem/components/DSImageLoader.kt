package com.sylavia.designsystem.components

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Image loading abstraction. [cached] is a synchronous lookup of an
 * already-loaded image; [load] fetches and decodes. Both return null
 * when no image is available.
 */
interface DSImageLoader {
    /**
     * Non-suspending, so it can be called directly from composition, unlike [load].
     */
    fun cached(url: String, maxPixelSize: Int): ImageBitmap?
    suspend fun load(url: String, maxPixelSize: Int): ImageBitmap?
}
