/*
 * Checks both cache levels of AndroidImageLoader. The first load fetches from the stub server,
 * scales the image to the requested size and keeps the decoded image in memory and the bytes in
 * CacheManager. A second loader that shares that CacheManager then decodes from the kept bytes
 * without sending a new request.
 */
package com.sylavia.android.platform

import android.app.Application
import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.InMemoryFileStorage
import com.sylavia.core.network.createHttpClient
import com.sylavia.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidImageLoaderTest {
    private val stubs = Stubs.start()

    @Test
    fun loadsScaledImageThenServesItFromTheCaches() = runBlocking {
        val url = "${stubs.iptvUrl}/images/red.png"
        val cacheManager = CacheManager(InMemoryFileStorage())
        val loader = AndroidImageLoader(createHttpClient(), cacheManager)

        // The stub's image is 40 x 60: it is scaled to fit 30 pixels.
        val image = loader.load(url, 30)!!
        // Scaling keeps the 2:3 ratio: the larger side, 60, becomes 30, so the 40 side becomes 20.
        assertEquals(20 to 30, image.width to image.height)
        assertSame(image, loader.cached(url, 30))
        assertTrue(cacheManager.isLogoCached(url))

        // A new loader over the same cache decodes the kept bytes without another request.
        val fetches = stubs.iptv.recentRequests.count { it.first == "/images/red.png" }
        assertNotNull(AndroidImageLoader(createHttpClient(), cacheManager).load(url, 30))
        assertEquals(fetches, stubs.iptv.recentRequests.count { it.first == "/images/red.png" })
    }
}
