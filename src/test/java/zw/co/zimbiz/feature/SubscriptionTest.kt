/*
 * Exercises the Subscription jobs through the view model on a freshly onboarded trial business.
 * The cases are loading offers, a purchase that ends unpaid, a restore that finds nothing, and a
 * licence code whose signature does not check. Every wait runs the main looper's clock alongside
 * real time, so delayed work scheduled on that clock gets to run. Each case ends with the plan
 * still Trial or with the expected status text.
 */
package zw.co.zimbiz.feature

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.zimbiz.MainActivity
import zw.co.zimbiz.core.model.Business

/** The Subscription screen's jobs through the view model, against the licence server's stand-in (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val model = ViewModelProvider(activity)[BizViewModel::class.java]
    /**
     * Null until onboarding stores a business; the tests expect Trial throughout.
     */
    private val plan get() = model.book.value.business?.plan

    /** Lets the main looper's clock follow real time (the purchase polls 5 s after its prompt) until [done], for at most 30 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; status ${model.purchaseStatus.value}, message ${model.message.value}" }
            Thread.sleep(100)
            // idleFor moves the looper clock forward 100 ms after each 100 ms of real sleep, so
            // delayed main-thread work runs close to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Before
    fun onboard() {
        model.onboard(Business(name = "Rudo's shop", owner = "Rudo"), "")
        until { model.user.value != null && model.book.value.business != null }
    }

    @Test
    fun offersLoadFromTheStandInWithTheirLength() {
        model.loadOffers()
        until { model.subscriptionOffers.value.isNotEmpty() }
        // Offers come back in this order, each labelled by its plan and its length.
        assertEquals(
            listOf("Starter for 1 month", "Starter for 12 months", "Business for 1 month", "Business for 12 months"),
            model.subscriptionOffers.value.map { "${it.plan} ${it.detail}" },
        )
    }

    @Test
    fun purchaseShowsTheInstructionsThenEndsUnpaidAndThePlanStaysTrial() {
        model.loadOffers()
        until { model.subscriptionOffers.value.isNotEmpty() }
        model.buy(activity, model.subscriptionOffers.value.first(), "0771234567", "EcoCash")
        // The purchase first shows payment instructions naming the phone and method. Only later
        // does it clear purchasing, with a no-payment status.
        until { model.purchaseStatus.value.orEmpty().startsWith("Check 0771234567 for the EcoCash prompt") }
        until { !model.purchasing.value }
        assertEquals(true, model.purchaseStatus.value.orEmpty().startsWith("No payment was received"))
        assertEquals("Trial", plan)
    }

    @Test
    fun restoreFindsNothing() {
        model.restorePurchases("0771234567")
        until { model.purchaseStatus.value.orEmpty().startsWith("No active") }
        // With nothing found, the status holds this full sentence.
        assertEquals("No active subscription found for this business.", model.purchaseStatus.value)
    }

    @Test
    fun madeUpLicenceCodeIsRefusedAndThePlanStaysTrial() {
        val encode = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"business":"Rudo's shop","plan":"Business","expires":${System.currentTimeMillis() + 31_536_000_000L}}"""
        // The code has the same form as a real one: payload, then signature, joined by a dot in
        // unpadded base64url. The signature is filler bytes, so verification fails and the plan is
        // left unchanged.
        model.activate(encode.encodeToString(payload.toByteArray()) + "." + encode.encodeToString(ByteArray(384) { 7 }))
        until { !model.busy.value }
        assertEquals("Licence signature invalid", model.message.value)
        assertEquals("Trial", plan)
    }
}
