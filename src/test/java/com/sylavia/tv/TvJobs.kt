package com.sylavia.tv

import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.strings
import com.sylavia.stubs.Stubs
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Locale
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The steps that the screen-job tests and the start command share: the app started under
 * Robolectric against the stubs, remote key scripts, and the way from the start to the main screen.
 * A test that opens the player leaves it (BACK) before it ends: while it plays on, the next test's
 * OK keys are lost.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TvDriver.SCREEN)
abstract class TvJobs {
    protected val s = AppLanguage.resolve(null, Locale.getDefault().language).strings()
    protected val tv by lazy { TvDriver() }
    protected val env get() = (tv.activity.application as ZoltTvApp).env
    protected val profileId get() = env.profileCoordinator.activeProfile!!.id
    private val http = HttpClient.newHttpClient()

    /** Replays a comma-separated key script (see [TvDriver.step]). */
    protected fun keys(script: String) = script.split(',').forEach(tv::step)

    /** Settles until [done], for up to [millis]; true when it came. */
    protected fun await(millis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) if (System.currentTimeMillis() > end) return false else tv.settle(100)
        return true
    }

    /** The add-source screen: the stub's Xtream server, user and password typed in, then Sign in. */
    protected fun addXtreamSource() {
        assertTrue(tv.awaitText(s.xtreamCodes))
        keys("DOWN,DOWN,OK,text:${stubs.iptvUrl},DOWN,DOWN,OK,text:viewer,DOWN,DOWN,OK,text:tv-pass,DOWN,DOWN,OK")
    }

    /** The first profile's form: named Alex with the keyboard, then Create. */
    protected fun createFirstProfile() = keys("DOWN,UP,OK,text:Alex,DOWN,DOWN,DOWN,OK")

    /** The first profile, typed in on its form; then the update card the stub's feed brings up is put off. */
    protected fun firstProfile() {
        createFirstProfile()
        assertTrue(tv.awaitText(s.updateAvailableTitle))
        keys("BACK")
    }

    /** From the start to Live TV: the stub's Xtream source typed in, then the first profile. */
    protected fun toMainScreen() {
        addXtreamSource()
        firstProfile()
    }

    /** Top bar, its Settings button. */
    protected fun openSettings() {
        keys("RIGHT,RIGHT,UP,RIGHT,RIGHT,RIGHT,RIGHT,OK")
        assertTrue(tv.awaitText(s.sourcesTitle))
    }

    /** A request to the sign-in service's stub (as the account's other clients make them); the reply's body, asserted 2xx. */
    protected fun call(method: String, url: String, token: String?, body: String? = null): String {
        val request = HttpRequest.newBuilder(URI(url)).header("apikey", stubs.supabase.anonKey).header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        token?.let { request.header("Authorization", "Bearer $it") }
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        assertTrue("$method $url: ${response.statusCode()} ${response.body()}", response.statusCode() in 200..299)
        return response.body()
    }

    /** The main screen's profile card, its menu's second entry: "Sign in", or "Zolt account" once signed in. */
    protected fun openAccountEntry() = keys("RIGHT,RIGHT,UP,RIGHT,RIGHT,RIGHT,RIGHT,RIGHT,OK,DOWN,OK")

    /** Signs in from the main screen's account card (the profile card's menu, "Sign in"). */
    protected fun signInFromAccountCard(email: String, password: String) {
        openAccountEntry()
        keys("DOWN,OK,text:$email,DOWN,DOWN,OK,text:$password,DOWN,DOWN,OK")
        assertTrue(await { env.sync.session?.email == email })
    }

    /** An account [email] signed up elsewhere and paid (its row written as the payment provider would), signed in from the profile menu. */
    protected fun signInPro(email: String) {
        call("POST", "${stubs.supabaseUrl}/auth/v1/signup", null, """{"email":"$email","password":"secret-pass"}""")
        stubs.supabase.writeSubscriptionForTest(stubs.supabase.userIdByEmail(email)!!, "yearly", expiresAt = Clock.System.now() + 30.days)
        signInFromAccountCard(email, "secret-pass")
        // Synced: the profile card names the account.
        assertTrue(tv.awaitText(email) && env.sync.isPro)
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
