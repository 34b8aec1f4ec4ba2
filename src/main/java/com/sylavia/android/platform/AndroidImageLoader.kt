package com.sylavia.android.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.sylavia.core.cache.CacheManager
import com.sylavia.designsystem.components.DSImageLoader
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's [DSImageLoader]: images come from the logo cache of [cacheManager] or else through
 * [http] (and are then kept in that cache); decoded bitmaps stay in memory, per URL and size,
 * for [cached].
 */
class AndroidImageLoader(
    private val http: HttpClient,
    private val cacheManager: CacheManager,
) : DSImageLoader {
    // Sized in kilobytes: an eighth of the heap.
    private val memory = object : LruCache<String, ImageBitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: ImageBitmap) = value.asAndroidBitmap().byteCount / 1024 + 1
    }

    private fun key(url: String, maxPixelSize: Int) = "$maxPixelSize|$url"

    override fun cached(url: String, maxPixelSize: Int): ImageBitmap? = memory.get(key(url, maxPixelSize))

    override suspend fun load(url: String, maxPixelSize: Int): ImageBitmap? {
        cached(url, maxPixelSize)?.let { return it }
        return withContext(Dispatchers.IO) {
            val bytes = cacheManager.loadLogo(url) ?: fetch(url)?.also { cacheManager.saveLogo(it, url) }
            bytes?.let { decode(it, maxPixelSize) }?.asImageBitmap()?.also { memory.put(key(url, maxPixelSize), it) }
        }
    }

    private suspend fun fetch(url: String): ByteArray? = try {
        http.get(url).takeIf { it.status.isSuccess() }?.readRawBytes()
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (e: Exception) {
        null
    }

    /** Decodes [bytes] so that neither side exceeds [maxPixelSize]; null when they are no image. */
    private fun decode(bytes: ByteArray, maxPixelSize: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        if (largest <= 0) return null
        // Subsampling by powers of two while the image stays at least twice the limit.
        var sample = 1
        while (largest / (sample * 2) >= maxPixelSize.coerceAtLeast(1)) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val scale = maxPixelSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }
}
