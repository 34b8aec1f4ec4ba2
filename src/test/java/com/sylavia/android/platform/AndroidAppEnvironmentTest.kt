/*
 * Checks two behaviours that must last across restarts of AndroidAppEnvironment under Robolectric:
 * a reset requested through AppReset wipes stored settings, profiles and downloaded update files
 * at the next start and not before, and a cloud session signed in once is restored by a later
 * environment. Each start() builds a fresh environment over the same application context, so the
 * only state that passes between them is what an earlier one stored.
 */
package com.sylavia.android.platform

import android.app.Application
import com.sylavia.android.platform.update.NoApkUpdater
import com.sylavia.core.cache.AppReset
import com.sylavia.stubs.Stubs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidAppEnvironmentTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * NoApkUpdater at version 0.1.9 keeps update checks out of these tests; each call builds a new
     * environment over the same context and files.
     */
    private fun start() = AndroidAppEnvironment(context, "Test TV") { NoApkUpdater("0.1.9") }

    @Test
    fun aRequestedResetWipesTheDataOnTheNextStart() {
        val first = start()
        first.cacheManager.saveUserAgent("Custom-Agent")
        first.profileCoordinator.createProfile("Kids", true)
        // A file placed where downloaded updates live, so the test can see that the reset also
        // clears update downloads from the cache directory.
        val download = File(context.cacheDir, "updates/old.apk").apply { parentFile?.mkdirs(); writeText("apk") }

        // Without a request the next start keeps everything.
        val second = start()
        assertEquals("Custom-Agent", second.cacheManager.loadUserAgent())
        assertEquals(second.sync.device.id, first.sync.device.id)
        assertTrue(download.exists())

        // The request alone changes nothing visible; the wipe happens while the next environment
        // is built, and afterwards the pending marker is gone so the wipe does not repeat.
        AppReset.request(second.storage)
        val third = start()
        assertNull(third.cacheManager.loadUserAgent())
        assertTrue(third.profileCoordinator.profiles.none { it.name == "Kids" })
        assertFalse(download.exists())
        assertFalse(third.storage.exists("reset-pending"))
    }

    @Test
    fun signsInToTheCloudOfTheSettingsAndKeepsTheSessionForTheNextStart() = runBlocking {
        Stubs.start()
        // Polls every 50 ms and fails on timeout after 10 seconds, because sign-in and session
        // restore finish on coroutines rather than inside the calls.
        suspend fun until(done: () -> Boolean) = withTimeout(10.seconds) { while (!done()) delay(50) }
        val first = start().apply { sync.start() }
        first.sync.signIn("viewer@example.com", "viewer-pass")
        until { first.sync.session != null }
        val next = start().apply { sync.start() }
        until { next.sync.session != null }
        assertEquals("viewer@example.com", next.sync.session?.email)
        // sync is a coroutine scope, and cancelling it stops its background work so that work does
        // not outlive the test.
        listOf(first, next).forEach { it.sync.cancel() }
    }
}
