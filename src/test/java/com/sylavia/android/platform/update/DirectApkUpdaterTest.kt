/*
 * Drives DirectApkUpdater through its states against local servers: checkNow leads to Available,
 * download leads to Ready or Failed, and install starts an ACTION_VIEW activity. The first test
 * uses the stub feed, whose hash matches its APK. The second serves a feed whose SHA-256 differs
 * from the file and checks that neither the final APK nor its .partial download is left behind.
 * The updater works off the test thread, so after each call the test idles the main looper until
 * the expected state appears.
 */
package com.sylavia.android.platform.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.sylavia.core.network.createHttpClient
import com.sylavia.stubs.Stubs
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DirectApkUpdaterTest {
    private val stubs = Stubs.start()
    private val context = RuntimeEnvironment.getApplication()
    private val apkBytes = File("stubs/data/updates/sylavia-tv-0.2.0.apk").readBytes()
    private val apk = File(context.cacheDir, "updates/sylavia-tv-0.2.0.apk")

    /**
     * An installed version of 0.1.9 with code 109 is older than the served 0.2.0 with code 200, so
     * an update is offered; the log lambda discards messages.
     */
    private fun updater(feed: String) = DirectApkUpdater(context, createHttpClient(), feed, "0.1.9", 109, log = {})

    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 1,000 rounds of roughly 10 ms, about ten seconds, without failing by
        // itself; the assertion that follows reports the failure.
        repeat(1_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun downloadsTheVerifiedApkAndOpensTheInstaller() {
        val updater = updater(System.getProperty("sylavia.updates.feed"))
        updater.checkNow()
        idleUntil { updater.state is ApkUpdateState.Available }
        assertEquals(ApkUpdateState.Available("0.2.0"), updater.state)
        updater.download()
        idleUntil { updater.state is ApkUpdateState.Ready }
        assertEquals(ApkUpdateState.Ready("0.2.0"), updater.state)
        assertArrayEquals(apkBytes, apk.readBytes())

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        updater.install()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer receives a content URI under the updates authority rather than a raw file
        // path.
        assertEquals("com.sylavia.tv.updates", intent.data?.authority)
    }

    @Test
    fun refusesAnApkWhoseHashDoesNotMatchTheFeed() {
        // A feed announcing the stub's file with another SHA-256.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The size matches the real file, so the hash is the only field that can make the download
        // fail.
        val feed = """{"versionCode":200,"versionName":"0.2.0","file":"${apk.name}","sha256":"${"0".repeat(64)}","size":${apkBytes.size}}"""
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".json")) feed.toByteArray() else apkBytes
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val updater = updater("http://127.0.0.1:${server.address.port}/latest.json")
            updater.checkNow()
            idleUntil { updater.state is ApkUpdateState.Available }
            updater.download()
            idleUntil { updater.state == ApkUpdateState.Failed }
            assertEquals(ApkUpdateState.Failed, updater.state)
            assertFalse(apk.exists())
            assertFalse(File(apk.path + ".partial").exists())
        } finally {
            server.stop(0)
        }
    }
}
