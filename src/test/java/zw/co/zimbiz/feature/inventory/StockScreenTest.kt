/*
 * Adds a product through the Stock screen of the real activity, with its barcode entered under the
 * extra details. It then checks that searching by that barcode shows this product alone. One
 * product is first saved through the view model, so the search has something to leave out.
 */
package zw.co.zimbiz.feature.inventory

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.zimbiz.MainActivity
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.feature.BizViewModel

/** Products and stock ("Stock") as the owner uses it. */
@RunWith(RobolectricTestRunner::class)
class StockScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(rule.activity)[BizViewModel::class.java]

    // The pages scroll; the bottom bar does not.
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    @Test fun aProductAddedFromStockIsFoundByItsBarcode() {
        rule.waitUntil(10_000) { model.loaded.value }
        model.onboard(Business(name = "Rudo's Tuckshop", owner = "Rudo", dual = false), "")
        rule.waitUntil(10_000) { model.user.value != null && !model.busy.value }
        model.product(Product(name = "Rice 2kg", price = "3", quantity = "4"))
        rule.waitUntil(10_000) { model.book.value.products.size == 1 && !model.busy.value }
        // Waits for the save message to clear before tapping.
        rule.waitUntil(10_000) { model.message.value.isNullOrBlank() }

        tap("Stock")
        tap("Add product")
        type("Product name", "Sugar 2kg")
        type("Cost price", "1.80")
        type("Selling price", "2.50")
        type("Opening quantity", "12")
        // The barcode field appears only after the extra details are opened.
        tap("More product details")
        type("Barcode (optional)", "6001234567890")
        tap("Save product")
        // The form has closed once its Save product button is gone.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Save product").fetchSemanticsNodes().isEmpty() }

        type("Search name, SKU, barcode or category", "6001234567890")
        rule.onNodeWithText("Sugar 2kg").performScrollTo().assertIsDisplayed()
        // The seeded product does not match the barcode, so it drops out of the list.
        rule.onAllNodesWithText("Rice 2kg").assertCountEquals(0)
    }
}
