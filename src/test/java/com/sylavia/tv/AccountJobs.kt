package com.sylavia.tv

import android.content.Intent
import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sylavia.core.sync.AuthErrorKind
import com.sylavia.presentation.i18n.AppLanguage
import com.sylavia.presentation.i18n.AuthMessage
import com.sylavia.presentation.i18n.strings
import com.sylavia.stubs.str
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The account jobs (sign-in and sync, QR sign-in, devices, checkout, account links), each from the app's start
 * against the stubs: one class a job, each in a JVM of its own (pom.xml, `screen-jobs`), as a signed-in
 * run leaves work behind that breaks the next one's keys.
 */
abstract class AccountJobs : TvJobs() {
    protected fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    protected fun rest(method: String, table: String, token: String, body: String? = null) = call(method, "${stubs.supabaseUrl}/rest/v1/$table", token, body)

    protected fun token(email: String, password: String) =
        json(call("POST", "${stubs.supabaseUrl}/auth/v1/token?grant_type=password", null, """{"email":"$email","password":"$password"}""")).str("access_token")!!

    /** A new account of the sign-in service, as signing up on another device makes one. */
    protected fun newUser(): String = "user-${UUID.randomUUID()}@example.com".also {
        call("POST", "${stubs.supabaseUrl}/auth/v1/signup", null, """{"email":"$it","password":"phone-pass"}""")
    }
}

class AccountSignInJobTest : AccountJobs() {
    /** Job 15: signing in from the add-source screen brings the account's source, profile and lists to the TV. */
    @Test
    fun signInRestoresTheAccountsSourceProfileAndLists() {
        // Another client of the account stored a source, a profile "Sam", a favourite channel and a movie to watch later.
        val token = token("viewer@example.com", "viewer-pass")
        listOf("iptv_sources", "profiles", "favorites", "watch_later").forEach { rest("DELETE", it, token) }
        val now = Clock.System.now()
        rest("POST", "iptv_sources", token, """{"id":"cloud-src","name":"Cloud TV","account_type":"xtream","host":"127.0.0.1",
            "port":${stubs.iptvUrl.substringAfterLast(':')},"username":"viewer","password":"tv-pass","updated_at":"$now"}""")
        rest("POST", "profiles", token, """{"id":"cloud-sam","name":"Sam","is_child":false,"updated_at":"$now"}""")
        rest("POST", "favorites", token, """{"profile_id":"cloud-sam","content_id":"111"}""")
        rest("POST", "watch_later", token, """{"profile_id":"cloud-sam","content_id":"203"}""")
        assertTrue(tv.awaitText(s.signInWithZoltAccount))
        // "Sign in with a Zolt account", then email, password, Sign in.
        keys("DOWN,DOWN,DOWN,DOWN,DOWN,OK,DOWN,OK,text:viewer@example.com,DOWN,DOWN,OK,text:viewer-pass,DOWN,DOWN,OK")
        // The account's language (fr) comes along; the update card shows over the main screen.
        val fr = AppLanguage.fromCode("fr")!!.strings()
        assertTrue(tv.awaitText(fr.updateAvailableTitle))
        keys("BACK")
        assertEquals("Cloud TV", env.accountStore.loadSources().single().name)
        assertEquals(listOf("Sam"), env.profileCoordinator.profiles.map { it.name })
        assertEquals(setOf("203"), env.cacheManager.loadWatchLaterIds("cloud-sam"))
        // Favourites, at the top of the sidebar, list the channel.
        keys("UP,UP,UP,OK")
        assertTrue(tv.awaitText("FR| Sport Max HD"))
    }
}

class DisabledAccountJobTest : AccountJobs() {
    /** Job 15: a disabled account is refused and the TV stays signed out. */
    @Test
    fun disabledAccountIsRefused() {
        assertTrue(tv.awaitText(s.signInWithZoltAccount))
        keys("DOWN,DOWN,DOWN,DOWN,DOWN,OK,DOWN,OK,text:blocked@example.com,DOWN,DOWN,OK,text:blocked-pass,ENTER")
        assertTrue(tv.awaitText(s.message(AuthMessage.Error(AuthErrorKind.AccountDisabled))))
        assertTrue(await { env.sync.session == null })
    }
}

class QrSignInJobTest : AccountJobs() {
    /** Job 16: the TV shows a QR code; once a signed-in phone scans and approves it, the TV is signed in. */
    @Test
    fun qrCodeApprovedByAPhoneSignsTheTvIn() {
        assertTrue(tv.awaitText(s.signInWithZoltAccount))
        // "Sign in with a Zolt account"; an email and password typed in, yet "Sign in with a QR code" taken with a keyboard's Enter.
        keys("DOWN,DOWN,DOWN,DOWN,DOWN,OK,DOWN,OK,text:viewer@example.com,DOWN,DOWN,OK,text:viewer-pass,DOWN,DOWN,DOWN,ENTER")
        assertTrue(tv.awaitText(s.qrShowHintRequester))
        assertNull(env.sync.session)
        // The phone scans the code on the screen: https://…/qr/{id}/{secret}.
        val shot = File("target/account-qr.png").also(tv::screenshot)
        val bmp = shot.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val url = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))).text
        val (id, secret) = url.split('/').takeLast(2)
        // The phone, signed in to its account, joins the code and approves this TV.
        val email = newUser()
        val phone = token(email, "phone-pass")
        assertEquals("approver", json(call("POST", "${stubs.accountUrl}/api/qr/join", phone, """{"id":"$id","secret":"$secret","label":"Phone","platform":"ios"}""")).str("role"))
        call("POST", "${stubs.accountUrl}/api/qr/$id/decision", phone, """{"approve":true}""")
        assertTrue(tv.awaitText(s.signedInWithoutSource(email)))
        assertEquals(email, env.sync.session?.email)
    }
}

class DevicesJobTest : AccountJobs() {
    /** Job 17: the account page lists this device and another one; disconnecting the other revokes it on the server. */
    @Test
    fun accountPageListsDevicesAndDisconnectsAnother() {
        toMainScreen()
        val email = newUser()
        signInFromAccountCard(email, "phone-pass")
        assertTrue(await { env.sync.currentDeviceId != null })
        // Another client of the account registers itself.
        val uid = stubs.supabase.userIdByEmail(email)!!
        val old = Clock.System.now().minus(kotlin.time.Duration.parse("1h"))
        rest("POST", "devices", token(email, "phone-pass"), """{"id":"phone-1","name":"Kitchen phone","platform":"android","last_active_at":"$old","created_at":"$old"}""")
        // Account card, "Zolt account": the devices card lists both, this one marked.
        openAccountEntry()
        assertTrue(tv.awaitText("Kitchen phone"))
        assertTrue(s.thisDevice in tv.texts())
        // Down from "Manage account" to the other device's Disconnect.
        keys("DOWN")
        assertEquals(s.disconnect, tv.focused())
        keys("OK")
        assertTrue(await { "Kitchen phone" !in tv.texts() })
        val phoneRow = stubs.supabase.rowsOf("devices", uid).single { it.str("id") == "phone-1" }
        assertTrue(phoneRow.str("revoked_at") != null)
    }
}

class CheckoutJobTest : AccountJobs() {
    /** Job 18: a free user picks a plan on the Pro card: the checkout page opens, the app polls, and stays unpaid. */
    @Test
    fun checkoutOpensThePaymentPageAndStaysUnpaid() {
        toMainScreen()
        signInFromAccountCard(newUser(), "phone-pass")
        assertTrue(await { env.cacheManager.loadProSubscription() != null })
        val before = env.cacheManager.loadProSubscription()!!.checkedAt
        // The sidebar's Pro card, the Monthly plan, then the main button.
        keys("DOWN,DOWN,DOWN,OK,OK,DOWN,DOWN,DOWN,OK")
        assertTrue(tv.awaitText(s.proWaitingForPayment))
        val page = shadowOf(tv.activity.application).nextStartedActivity.data.toString()
        assertTrue(page, page.startsWith("https://checkout.stripe.com/") && "plan=monthly" in page)
        // The app polls the subscription, which stays free.
        assertTrue(await { env.cacheManager.loadProSubscription()!!.checkedAt > before })
        assertFalse(env.sync.isPro)
        assertNull(env.sync.subscription)
        keys("BACK")
        assertTrue(tv.awaitText(s.proUpgrade))
    }
}

class AccountLinksJobTest : AccountJobs() {
    /** The next page the app handed to Android, awaited. */
    private fun openedPage(): Intent {
        var page: Intent? = null
        assertTrue(await { shadowOf(tv.activity.application).nextStartedActivity?.also { page = it } != null })
        return page!!
    }

    /** Job 19: the account page's "Manage account" and "Delete my account" open the account service's hand-off link. */
    @Test
    fun manageAndDeleteAccountOpenTheHandOffLink() {
        toMainScreen()
        signInFromAccountCard(newUser(), "phone-pass")
        // Account card, "Zolt account": "Manage account" takes the focus.
        openAccountEntry()
        assertEquals(s.manageAccountTitle, tv.focused())
        keys("OK")
        val manage = openedPage()
        assertEquals(Intent.ACTION_VIEW, manage.action)
        assertTrue(manage.dataString, manage.dataString!!.startsWith("${stubs.account.pagesUrl}/handoff?"))
        assertEquals(s.languageCode.substringBefore('-'), manage.data!!.getQueryParameter("lang"))
        // Down past the QR button to "Delete my account", nearer than the narrow "Sign out" beside it.
        keys("DOWN,DOWN")
        assertEquals(s.deleteMyAccount, tv.focused())
        keys("OK")
        val delete = openedPage().data!!
        assertEquals("/handoff", delete.path)
        assertEquals("/delete", delete.getQueryParameter("path"))
    }
}
