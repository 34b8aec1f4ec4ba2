package com.sylavia.tv

import com.sylavia.presentation.i18n.StringsFr
import com.sylavia.stubs.Stubs
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1 and 2 from the app's start, against the stubs: add an Xtream source, create the first profile, see live TV. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun xtreamSourceAndFirstProfileLeadToLiveChannels() {
        val tv = TvDriver()
        val s = StringsFr
        assertTrue(tv.awaitText(s.xtreamCodes))
        // TODO keys
    }

    companion object {
        lateinit var stubs: Stubs

        @BeforeClass @JvmStatic
        fun startStubs() {
            stubs = Stubs.start()
        }
    }
}
