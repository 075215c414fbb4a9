package zw.co.zimbiz.feature.sales

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.zimbiz.MainActivity
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.feature.BizViewModel

/** The checkout ("Sell") as a cashier uses it, in a shop with bread and milk in stock. */
@RunWith(RobolectricTestRunner::class)
class CheckoutScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(rule.activity)[BizViewModel::class.java]
    private val book get() = model.book.value

    // The page scrolls; nodes outside a scrolling page (bottom bar, dialogs) are tapped as they are.
    private fun shown(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }
    private fun tap(text: String) = shown(text).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    // A saved change shows its message for three seconds over the foot of the page.
    private fun settle() = rule.waitUntil(10_000) { model.message.value.isNullOrBlank() }
    private fun stock(name: String) = book.products.first { it.name == name }.quantity

    @Before fun shop() {
        rule.waitUntil(10_000) { model.loaded.value }
        model.onboard(Business(name = "Rudo's Tuckshop", owner = "Rudo", dual = false), "")
        rule.waitUntil(10_000) { model.user.value != null && !model.busy.value }
        model.product(Product(name = "Bread", cost = "1", price = "1.50", quantity = "10"))
        rule.waitUntil(10_000) { book.products.size == 1 && !model.busy.value }
        model.product(Product(name = "Milk", cost = "1.20", price = "2", quantity = "5"))
        rule.waitUntil(10_000) { book.products.size == 2 && !model.busy.value }
        settle()
        tap("Sell")
    }

    @Test fun twoProductsSoldWithASplitPaymentThenCashWithChange() {
        tap("Bread"); tap("Milk")
        tap("Mixed")
        type("Cash paid", "2")
        type("Second payment amount", "1.50")
        tap("Review sale"); tap("Confirm sale")
        rule.waitUntil(10_000) { book.sales.size == 1 }
        assertEquals(listOf(Payment("Cash", "2"), Payment("Mobile money", "1.50")), book.sales[0].payments)
        assertEquals(listOf("9", "4"), listOf(stock("Bread"), stock("Milk")))

        settle()
        tap("Back to products")
        tap("Bread")
        type("Amount paid (blank = full total)", "5")
        shown("Change: USD 3.50").assertIsDisplayed()
        tap("Review sale"); tap("Confirm sale")
        rule.waitUntil(10_000) { book.sales.size == 2 }
        shown("Change USD 3.50", substring = true).assertIsDisplayed()
        assertEquals("8", stock("Bread"))
    }

    @Test fun aParkedBasketIsResumedFromTheParkedList() {
        tap("Bread")
        tap("Park sale")
        type("Label (optional)", "Table 4")
        rule.onAllNodesWithText("Park sale").onLast().performClick()
        rule.waitUntil(10_000) { book.business!!.parked.size == 1 }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Your basket").fetchSemanticsNodes().isEmpty() }
        settle()

        tap("Parked sales (1)")
        shown("Table 4 • 1 product •", substring = true).assertIsDisplayed()
        tap("Resume")
        rule.waitUntil(10_000) { book.business!!.parked.isEmpty() }
        shown("Bread: 1 × USD 1.50").assertIsDisplayed()
    }

    @Test fun aQuotationIsSavedWithoutTouchingStock() {
        tap("Bread"); tap("Bread")
        tap("Save quotation (no stock change)")
        rule.waitUntil(10_000) { book.drafts.size == 1 }
        val quotation = book.drafts[0]
        assertEquals(listOf("Quotation", "Q-1", "3.00"), listOf(quotation.status, quotation.number, quotation.total().toPlainString()))
        assertEquals("10", stock("Bread"))
    }
}
