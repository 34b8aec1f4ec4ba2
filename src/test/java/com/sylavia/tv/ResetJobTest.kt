package com.sylavia.tv

import android.content.Intent
import android.os.Process
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * The reset job. The process it ends lives on under Robolectric, so this class, as each screen-job
 * class, runs in a JVM of its own (pom.xml, the surefire execution `screen-jobs`).
 */
class ResetJobTest : TvJobs() {
    /** Reset app: confirmed, it signs out, leaves the reset marker and relaunches; the next start finds the data wiped. */
    @Test
    fun resetWipesTheAppAtItsNextStart() {
        toMainScreen()
        openSettings()
        // Reset (the page's last button), then Confirm (left of the focused Cancel).
        keys("DOWN,DOWN,DOWN,DOWN,DOWN,DOWN,OK,LEFT,OK")
        val app = tv.activity.application as ZoltTvApp
        val ended = app.env
        assertTrue(await { ShadowProcess.wasKilled(Process.myPid()) })
        assertTrue(File(app.filesDir, "zolt/reset-pending").exists())
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(TvActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The next process: a new environment (which carries out the reset) and the launcher activity.
        ZoltTvApp::class.java.getDeclaredField("env\$delegate").apply { isAccessible = true }.set(app, lazyOf(TvEnvironment(app)))
        val next = TvDriver()
        assertTrue(next.awaitText(s.xtreamCodes))
        assertNull(app.env.accountStore.loadActiveAccount())
        assertTrue(app.env.profileCoordinator.profiles.isEmpty())
        assertFalse(File(app.filesDir, "zolt/reset-pending").exists())
        listOf(ended, app.env).forEach { it.appScope.cancel() }
    }
}
