package com.sylavia.tv

import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.strings
import com.sylavia.stubs.Stubs
import com.sylavia.stubs.readData
import java.util.Locale
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From the app's start against the stubs: the add-source screen, an Xtream source typed with the
 *  remote, the first profile, then the provider's live channels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TvDriver.SCREEN)
class AppStartTest {
    @Test
    fun xtreamSourceAndFirstProfileLeadToLiveChannels() {
        val s = AppLanguage.resolve(null, Locale.getDefault().language).strings()
        val tv = TvDriver()
        val env = (tv.activity.application as ZoltTvApp).env
        assertTrue(tv.awaitText(s.xtreamCodes))
        assertTrue(s.signIn in tv.texts())

        // Server, user and password typed into the Xtream tab, then Sign in.
        "DOWN,DOWN,OK,text:${stubs.iptvUrl},DOWN,DOWN,OK,text:viewer,DOWN,DOWN,OK,text:tv-pass,DOWN,DOWN,OK"
            .split(',').forEach(tv::step)
        assertTrue(tv.awaitText(s.createProfile))
        val account = env.accountStore.loadActiveAccount()!!
        assertEquals(listOf("127.0.0.1", "viewer", "tv-pass"), listOf(account.host, account.username, account.password))

        // The first profile, named with the keyboard.
        "DOWN,UP,OK,text:Alex,DOWN,DOWN,DOWN,OK".split(',').forEach(tv::step)
        assertEquals("Alex", env.profileCoordinator.activeProfile?.name)

        // Live TV opens first, on the provider's channels.
        val firstChannel = readData("catalogue.json")["live"]!!.jsonArray[0].jsonObject["name"]!!.jsonPrimitive.content
        assertTrue(tv.awaitText(firstChannel))
        assertTrue(s.liveTv in tv.texts())
    }

    companion object {
        lateinit var stubs: Stubs

        /** Before the application starts, so that it is built with the settings pointing here. */
        @BeforeClass @JvmStatic
        fun startStubs() {
            stubs = Stubs.start()
        }
    }
}
