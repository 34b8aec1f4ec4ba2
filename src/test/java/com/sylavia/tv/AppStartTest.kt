package com.sylavia.tv

import com.sylavia.stubs.readData
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** From the app's start against the stubs: the add-source screen, an Xtream source typed with the
 *  remote, the first profile, then the provider's live channels. */
class AppStartTest : TvJobs() {
    @Test
    fun xtreamSourceAndFirstProfileLeadToLiveChannels() {
        assertTrue(tv.awaitText(s.xtreamCodes))
        assertTrue(s.signIn in tv.texts())

        // Server, user and password typed into the Xtream tab, then Sign in.
        addXtreamSource()
        assertTrue(tv.awaitText(s.createProfile))
        val account = env.accountStore.loadActiveAccount()!!
        assertEquals(listOf("127.0.0.1", "viewer", "tv-pass"), listOf(account.host, account.username, account.password))

        // The first profile, named with the keyboard.
        createFirstProfile()
        assertEquals("Alex", env.profileCoordinator.activeProfile?.name)

        // Live TV opens first, on the provider's channels.
        val firstChannel = readData("catalogue.json")["live"]!!.jsonArray[0].jsonObject["name"]!!.jsonPrimitive.content
        assertTrue(tv.awaitText(firstChannel))
        assertTrue(s.liveTv in tv.texts())
    }
}
