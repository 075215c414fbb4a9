/*
 * Drives the Compose screens of MainActivity for a freshly onboarded shop: adding a customer from
 * People, seeing the day's sale on Home, and refusing a nameless product. Setup and assertions
 * read the same view model through the activity. Each step waits on the book, the busy flag or the
 * message, so taps never land on a screen that is still changing.
 */
package zw.co.zimbiz.feature

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import zw.co.zimbiz.core.model.Product

/** People, Home and the product form as the owner of a new shop uses them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use finds the view model of the activity the rule currently holds.
     */
    private val model get() = ViewModelProvider(rule.activity)[BizViewModel::class.java]
    private val book get() = model.book.value

    // The pages scroll; the bottom bar and dialogs do not.
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Waits until no node shows the text, which tells the test a dialog has closed.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    // A saved change shows its message for three seconds over the foot of the page.
    private fun settle() = rule.waitUntil(10_000) { model.message.value.isNullOrBlank() }

    @Before fun shop() {
        // Onboarding waits until the view model reports that it has loaded.
        rule.waitUntil(10_000) { model.loaded.value }
        model.onboard(Business(name = "Rudo's Tuckshop", owner = "Rudo", dual = false), "")
        rule.waitUntil(10_000) { model.user.value != null && !model.busy.value }
        settle()
    }

    @Test fun aCustomerAddedFromPeopleShowsInTheList() {
        tap("People")
        tap("Add customer")
        type("Name", "Tendai Moyo")
        type("Phone", "0771234567")
        tap("Save")
        // The customer dialog must close before the new name is looked for in the list.
        gone("Customer details")
        rule.onNodeWithText("Tendai Moyo").performScrollTo().assertIsDisplayed()
    }

    @Test fun homeShowsTheDaysSalesAfterOneSale() {
        model.product(Product(name = "Bread", cost = "1", price = "1.50", quantity = "10"))
        rule.waitUntil(10_000) { book.products.size == 1 && !model.busy.value }
        settle()
        tap("Sell")
        tap("Bread")
        tap("Review sale"); tap("Confirm sale")
        rule.waitUntil(10_000) { book.sales.size == 1 }
        settle()
        tap("Home")
        // All three texts must sit on one node, the Home card that answers the question. One bread
        // at 1.50 gives USD 1.50 and one sale today.
        rule.onNode(hasText("How much did I sell?") and hasText("USD 1.50") and hasText("1 sale today", substring = true))
            .performScrollTo().assertIsDisplayed()
    }

    @Test fun aProductWithNoNameIsRefusedWithItsMessage() {
        tap("Stock")
        tap("Add product")
        type("Selling price", "2.50")
        tap("Save product")
        rule.onNodeWithText("Enter a product name").performScrollTo().assertIsDisplayed()
        // The form shows its error, and nothing is saved.
        assertEquals(0, book.products.size)
    }
}
