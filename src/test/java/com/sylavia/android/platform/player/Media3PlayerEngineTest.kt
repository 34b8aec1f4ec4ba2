package com.sylavia.android.platform.player

import android.app.Application
import android.os.Looper
import com.sylavia.core.player.PlaybackState
import com.sylavia.stubs.Stubs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric has no decoders and no video output: "Playing" here is ExoPlayer READY and playing
 * the stub's MP4 with its duration parsed from the file, its position driven by the player clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Media3PlayerEngineTest {
    private val stubs = Stubs.start()

    /** Runs the main looper on the simulated clock, 10 ms a step, until [done] or [limitMillis]. */
    private fun idle(limitMillis: Int = 20_000, done: () -> Boolean = { false }) {
        var elapsed = 0
        while (!done() && elapsed < limitMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
            elapsed += 10
        }
    }

    @Test
    fun playsPausesAndReportsAnHttpError() {
        val engine = Media3PlayerEngine(RuntimeEnvironment.getApplication(), "SylaVia-Test")
        val states = mutableListOf<PlaybackState>()
        engine.onStateChange = { states += it }

        engine.play("${stubs.iptvUrl}/movie/viewer/tv-pass/201.mp4", "Custom-Agent", null)
        idle { engine.state == PlaybackState.Playing }
        assertEquals(listOf(PlaybackState.Loading, PlaybackState.Playing), states)
        assertEquals(30.0, engine.durationSeconds, 0.1)
        assertEquals("Custom-Agent", stubs.iptv.lastUserAgent)
        val start = engine.currentPositionSeconds
        idle(1_000)
        assertTrue(engine.currentPositionSeconds > start + 0.5)

        engine.togglePlayPause()
        idle(50)
        assertEquals(PlaybackState.Paused, engine.state)
        val paused = engine.currentPositionSeconds
        idle(500)
        assertEquals(paused, engine.currentPositionSeconds, 0.0)

        // A blank per-play agent falls back to the engine's own.
        engine.play("${stubs.iptvUrl}/movie/viewer/tv-pass/999.mp4", "", null)
        idle { engine.state is PlaybackState.Error }
        assertTrue((engine.state as PlaybackState.Error).message.contains("BAD_HTTP_STATUS"))
        assertEquals("SylaVia-Test", stubs.iptv.lastUserAgent)
        engine.release()
        engine.release()
    }
}
