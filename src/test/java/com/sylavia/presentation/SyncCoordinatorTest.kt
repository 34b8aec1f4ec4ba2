/*
 * Runs SyncCoordinator end to end against the Stubs Supabase server, with several Device objects
 * acting as separate installs that can share one account. Each Device has its own folder, stores
 * and Supabase client, starts its coordinator at construction and adds it to scopes, so stop()
 * cancels every coordinator after the test. Results that arrive asynchronously are awaited with
 * until, which polls every 50 ms and fails the test on timeout. newAccount signs up on a throwaway
 * Device and signs out again, giving each test an account of its own. Tests cover sign-up, sign-in
 * and refusal, session restore and sign-out, full sync, watch progress, device revocation,
 * subscription expiry, QR sign-in and checkout.
 */
package com.sylavia.presentation

import com.sylavia.core.cache.AccountStore
import com.sylavia.core.cache.CacheManager
import com.sylavia.core.cache.JvmFileStorage
import com.sylavia.core.cache.ProfileStore
import com.sylavia.core.model.Account
import com.sylavia.core.model.AccountType
import com.sylavia.core.model.IPTVSource
import com.sylavia.core.model.Profile
import com.sylavia.core.model.WatchProgress
import com.sylavia.core.network.createHttpClient
import com.sylavia.core.sync.AuthErrorKind
import com.sylavia.core.sync.BillingClient
import com.sylavia.core.sync.BillingPlan
import com.sylavia.core.sync.CloudBackends
import com.sylavia.core.sync.LibraryTable
import com.sylavia.core.sync.QRLoginClient
import com.sylavia.core.sync.QRLoginPayload
import com.sylavia.core.sync.QRLoginRole
import com.sylavia.core.sync.SupabaseAuthBackend
import com.sylavia.core.sync.SupabaseCloudSyncBackend
import com.sylavia.presentation.i18n.AuthMessage
import com.sylavia.stubs.Stubs
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SyncCoordinatorTest {
    @get:Rule val dir = TemporaryFolder()
    private val stubs = Stubs.start()
    private val scopes = mutableListOf<CoroutineScope>()

    /** One device, its stores and its SyncCoordinator, built as the app container builds them. */
    private inner class Device(
        private val id: String = UUID.randomUUID().toString(),
        private val folder: File = dir.newFolder(),
        private val sessions: MemorySessionManager = MemorySessionManager(),
    ) {
        // Everything on this device is stored under its own folder, so two Devices never share
        // files unless a restart passes the same folder again.
        val storage = JvmFileStorage(folder)
        val cache = CacheManager(storage)
        val sources = AccountStore(storage)
        // The injected session manager keeps the session in memory. A restart that passes the same
        // manager therefore finds the stored session.
        private val client = createSupabaseClient(stubs.supabaseUrl, stubs.supabase.anonKey) {
            install(Auth) {
                sessionManager = sessions
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
            install(Realtime)
        }
        // start() is called as soon as the coordinator is built, so every Device is running once
        // constructed.
        val sync = SyncCoordinator(
            CloudBackends(SupabaseAuthBackend(client), SupabaseCloudSyncBackend(client)),
            cache, sources, ProfileStore(storage, newId = { UUID.randomUUID().toString() }),
            DeviceInfo(id, "TV $id", "android"),
        ).also { scopes += it; it.start() }
        // Throws if there is no session, so read it only after sign-in.
        val userId get() = sync.session!!.userId

        /** The app started again on this device: same files, same stored session. */
        fun restart(): Device {
            // The old coordinator is cancelled before a new one is built on the same files, so the
            // two never run at once.
            sync.cancel()
            return Device(id, folder, sessions)
        }

        /** Signs in and waits for the full sync of the sign-in to end. */
        suspend fun signIn(email: String, password: String = PASSWORD) {
            sync.signIn(email, password)
            synced()
        }

        // All three must hold at once: a session, no sync running, and a current device id set.
        suspend fun synced() = until { sync.session != null && !sync.isSyncing && sync.currentDeviceId != null }
    }

    @After fun stop() = scopes.forEach { it.cancel() }

    /**
     * withTimeout throws after the given number of seconds, which fails the test. Otherwise the
     * loop checks the condition every 50 ms.
     */
    private suspend fun until(seconds: Int = 10, condition: () -> Boolean) =
        withTimeout(seconds.seconds) { while (!condition()) delay(50) }

    private suspend fun newAccount(): String {
        // A random prefix keeps accounts from one run or test apart from those of others on the
        // same server.
        val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
        Device().sync.run {
            signUp(email, PASSWORD)
            signOut()
        }
        return email
    }

    @Test
    fun signUpOpensASession() = runBlocking {
        val tv = Device()
        // The language is saved before sign-up, and the new session must carry it.
        tv.cache.saveAppLanguage("de")
        tv.sync.signUp("new-${UUID.randomUUID()}@example.com", PASSWORD)
        assertNull(tv.sync.authMessage)
        // Awaited, because the session's language is set asynchronously after signUp returns.
        until { tv.sync.session?.language == "de" }
    }

    @Test
    fun signInAdoptsTheAccountLanguage() = runBlocking {
        val tv = Device()
        tv.signIn("viewer@example.com", "viewer-pass")
        assertEquals(stubs.supabase.userIdByEmail("viewer@example.com"), tv.userId)
        // Signing in replaces the device's language with the account's language, "fr".
        assertEquals("fr", tv.cache.loadAppLanguage())
    }

    @Test
    fun wrongPasswordAndDisabledAccountAreRefused() = runBlocking {
        val tv = Device()
        tv.sync.signIn("viewer@example.com", "wrong-pass")
        assertEquals(AuthMessage.Error(AuthErrorKind.InvalidCredentials), tv.sync.authMessage)
        tv.sync.signIn("blocked@example.com", "blocked-pass")
        assertEquals(AuthMessage.Error(AuthErrorKind.AccountDisabled), tv.sync.authMessage)
        // Waits so that a session opened late would show up before asserting that none exists.
        delay(300)
        assertNull(tv.sync.session)
    }

    @Test
    fun sessionRestoredAtStartAndSignOutBringsBackTheDevicesOwnSources() = runBlocking {
        val email = newAccount()
        val phone = Device().apply { signIn(email) }
        // Written straight to the cloud by the phone, so the TV can only get it through sync.
        phone.sync.cloud.upsertSources(listOf(IPTVSource("CLOUD", "Cloud", Account(AccountType.M3U, m3uURL = "http://h/c.m3u"), Clock.System.now())), phone.userId)
        val tv = Device()
        // Created locally before sign-in, as the device's own source.
        val own = tv.sources.upsertSource("OWN", "Own", Account(AccountType.M3U, m3uURL = "http://h/own.m3u"))
        tv.signIn(email)
        assertEquals(setOf("OWN", "CLOUD"), tv.sources.loadSources().map { it.id }.toSet())
        // The restarted device restores its session from the shared session manager and syncs
        // again.
        val restarted = tv.restart().apply { synced() }
        restarted.sync.signOut()
        assertNull(restarted.sync.session)
        // After sign-out, only the device's own source is left locally, equal to the object
        // returned when it was created.
        assertEquals(listOf(own), restarted.sources.loadSources())
        // The own source went to the account, and the TV left its device list.
        assertEquals(setOf("OWN", "CLOUD"), phone.sync.cloud.fetchSources(phone.userId).map { it.id }.toSet())
        phone.sync.refreshDevices()
        // The TV's device entry is gone, so only the phone remains.
        assertEquals(listOf(phone.sync.device.id), phone.sync.devices.map { it.id })
    }

    @Test
    fun fullSyncBringsCloudDataAndPushesLocalFavourites() = runBlocking {
        val email = newAccount()
        val phone = Device().apply { signIn(email) }
        val now = Clock.System.now()
        val source = IPTVSource("SRC", "Phone source", Account(AccountType.Xtream, "127.0.0.1", 80, "viewer", "tv-pass"), now)
        phone.sync.cloud.upsertSources(listOf(source), phone.userId)
        phone.sync.cloud.upsertProfiles(listOf(Profile("KIDS", "Kids", true, now)), phone.userId)

        val tv = Device()
        // The profile and its favourites exist only on the TV before sign-in.
        val mine = tv.sync.profiles.createProfile("Me", false)
        tv.cache.saveFavoriteIds(setOf("vod:7"), mine.id)
        tv.signIn(email)
        assertEquals(listOf(source), tv.sources.loadSources())
        assertEquals(setOf("Me", "Kids"), tv.sync.profiles.profiles.map { it.name }.toSet())
        // The phone finds the favourite under the TV's profile id, so the profile keeps its id
        // when pushed.
        assertEquals(setOf("vod:7"), phone.sync.cloud.fetchIds(LibraryTable.Favorites, phone.userId, mine.id))
        // The pushed set is also recorded locally as the last synced state.
        assertEquals(setOf("vod:7"), tv.cache.loadLastSyncedFavoriteIds(mine.id))
    }

    @Test
    fun watchProgressSyncsBothWays() = runBlocking {
        val email = newAccount()
        val tv = Device().apply { signIn(email) }
        val profile = tv.sync.profiles.createProfile("Me", false).id
        val phone = Device().apply { signIn(email) }
        fun progress(id: String) = WatchProgress(id, id, null, "http://x/$id", 60.0, 600.0, Clock.System.now(), true)
        phone.sync.cloud.upsertWatchProgress(listOf(progress("from-phone")), phone.userId, profile)
        tv.cache.upsertWatchProgress(progress("from-tv"), profile)
        // A single call brings the phone's entry down and pushes the TV's entry up.
        tv.sync.syncLibraryLists()
        assertEquals(setOf("from-phone", "from-tv"), tv.cache.loadWatchProgress(profile).map { it.id }.toSet())
        assertEquals(setOf("from-phone", "from-tv"), phone.sync.cloud.fetchWatchProgress(phone.userId, profile).map { it.id }.toSet())
        // Removed on the phone after that sync: the TV drops it at the next one.
        phone.sync.cloud.deleteWatchProgress("from-phone", phone.userId, profile)
        tv.sync.syncLibraryLists()
        // The cloud deletion removes the entry locally as well.
        assertEquals(listOf("from-tv"), tv.cache.loadWatchProgress(profile).map { it.id })
    }

    @Test
    fun revokingThisDeviceElsewhereSignsItOut() = runBlocking {
        val email = newAccount()
        val tv = Device().apply { signIn(email) }
        val phone = Device().apply { signIn(email) }
        phone.sync.refreshDevices()
        // The phone revokes the TV's device entry. The TV then has to drop its own session, which
        // until waits for.
        phone.sync.revokeDevice(phone.sync.devices.first { it.id == tv.sync.device.id })
        until { tv.sync.session == null }
    }

    @Test
    fun subscriptionIsFreeThenProThenLapses() = runBlocking {
        val tv = Device().apply { signIn(newAccount()) }
        assertFalse(tv.sync.isPro)
        // Expires two seconds from now, so the lapse happens during the test.
        stubs.supabase.writeSubscriptionForTest(tv.userId, "monthly", expiresAt = Clock.System.now() + 2.seconds)
        tv.sync.reloadSubscription()
        assertTrue(tv.sync.isPro)
        // Waits up to 15 seconds for expiryTick to rise, after which Pro must be off.
        until(15) { tv.sync.expiryTick > 0 }
        assertFalse(tv.sync.isPro)
    }

    @Test
    fun qrSignInApprovedByASignedInPhone() = runBlocking {
        val email = newAccount()
        val phone = Device().apply { signIn(email) }
        val tv = Device()
        val http = createHttpClient()
        // The TV's coordinator is passed for two roles.
        val qr = QRLoginController(tv.sync, QRLoginClient(http), tv.sync)
        qr.showCode(QRLoginRole.Requester)
        until { qr.phase is QRLoginController.Phase.ShowingCode }
        // The last two path segments of the code's URL are the login id and the secret.
        val (id, secret) = (qr.phase as QRLoginController.Phase.ShowingCode).url.split('/').takeLast(2)
        val token = phone.sync.currentAccessToken()!!
        val phoneQr = QRLoginClient(http)
        // The phone joins with its own access token and then approves. This signs the TV into the
        // phone's account.
        phoneQr.join(QRLoginPayload(id, secret), "Phone", "ios", token)
        phoneQr.decide(id, approve = true, accessToken = token)
        until { qr.phase == QRLoginController.Phase.SignedIn }
        assertEquals(phone.userId, tv.userId)
    }

    @Test
    fun checkoutIsAnsweredUnpaid() = runBlocking {
        val tv = Device().apply { signIn(newAccount()) }
        var opened: String? = null
        // The extra scope is added to scopes so the @After method cancels it.
        val checkout = ProCheckoutController(tv.sync, BillingClient(createHttpClient()), CoroutineScope(Dispatchers.Default).also { scopes += it })
        checkout.start(BillingPlan.Monthly) { opened = it }
        until { checkout.phase == ProCheckoutController.Phase.WaitingForPayment }
        // The checkout URL handed to the opener must be a hosted Stripe page.
        assertTrue(opened!!.startsWith("https://checkout.stripe.com/"))
        // No payment is ever made, so after 3.5 seconds the phase is still unchanged and the
        // account is not Pro.
        delay(3500)
        assertEquals(ProCheckoutController.Phase.WaitingForPayment, checkout.phase)
        assertFalse(tv.sync.isPro)
        checkout.cancel()
    }

    private companion object {
        const val PASSWORD = "secret-pass"
    }
}
