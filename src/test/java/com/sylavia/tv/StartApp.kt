package com.sylavia.tv

import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): `mvn -B test -Dtest=StartApp -Dkeys="DOWN,OK,text:{iptv},..."`.
 * Starts the stand-ins of stubs/ and points the settings at them, launches ZoltTvApp and TvActivity
 * under Robolectric, prints the stub URLs, then replays the comma-separated steps of `-Dkeys`
 * (see [TvDriver.step]; `{iptv}` in typed text stands for the IPTV stub's URL), letting the main
 * looper run between steps, saving the window as target/start/NN.png after each step and printing
 * the pages it handed to Android (browser links).
 * Not a test: surefire runs it only when named.
 */
class StartApp : TvJobs() {
    @Test
    fun run() {
        println("IPTV (Xtream server, M3U host): ${stubs.iptvUrl}")
        stubs.settings.forEach { (name, value) -> println("$name = $value") }
        tv.settle(1500)
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        tv.screenshot(File(out, "00.png"))
        val steps = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            tv.step(step.replace("{iptv}", stubs.iptvUrl))
            tv.settle(System.getProperty("settle", "800").toLong())
            tv.screenshot(File(out, "%02d.png".format(i + 1)))
            println("step ${i + 1} $step: focus ${tv.focused()} | ${tv.texts().take(16)}")
            generateSequence { shadowOf(tv.activity.application).nextStartedActivity }.forEach { println("  opened ${it.action} ${it.data}") }
        }
    }
}
