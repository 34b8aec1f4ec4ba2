/*
 * Calls BillingClient against the stub account service with a freshly signed-up user's access
 * token. It covers checkout, account links and the billing portal, plus the refusals for a missing
 * token and an already paying user.
 */
package com.sylavia.core.sync

import com.sylavia.core.network.createHttpClient
import com.sylavia.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingClientTest {
    private val stubs = Stubs.start()
    private val client = stubSupabaseClient()
    /**
     * Each test instance signs up a new user, so a subscription written in one test does not carry
     * into the other.
     */
    private val userId = signUpFresh(client, "fr").userId
    private val token = runBlocking { SupabaseAuthBackend(client).accessToken(false)!! }
    private val billing = BillingClient(createHttpClient())

    private fun failure(block: suspend () -> Unit) = assertThrows(BillingException::class.java) { runBlocking { block() } }

    @Test
    fun checkoutAnswersAStripeUrlAndNeverMarksPaid() = runBlocking {
        // Creating a checkout only returns a URL; the subscription row stays absent afterwards.
        assertTrue(billing.createCheckout(BillingPlan.Yearly, "fr", token).startsWith("https://checkout.stripe.com/"))
        assertNull(SupabaseCloudSyncBackend(client).fetchSubscription(userId))
        // An empty token is refused as Unauthorized.
        assertEquals(BillingException.Unauthorized, failure { billing.createCheckout(BillingPlan.Monthly, "fr", "") })
        // Account links point at the handoff path on the stub's pages URL.
        assertTrue(billing.createAccountLink("/delete", "fr", token).startsWith("${stubs.account.pagesUrl}/handoff?"))
    }

    @Test
    fun aPaidUserGetsThePortalButNoSecondCheckout() = runBlocking {
        // Writes the paid state straight into the stub, which is how this test makes the user
        // paid.
        stubs.supabase.writeSubscriptionForTest(userId, "monthly", stripeCustomerId = "cus_test")
        // Once paid, a new checkout is refused with AlreadyPro while the portal still opens.
        assertEquals(BillingException.AlreadyPro, failure { billing.createCheckout(BillingPlan.Yearly, "fr", token) })
        assertTrue(billing.createPortal(BillingPortalFlow.Update, "fr", token, BillingPlan.Yearly).startsWith("https://billing.stripe.com/"))
    }
}
