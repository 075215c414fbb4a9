/*
 * Drives the real BizViewModel, taken from a Robolectric MainActivity, through each business job,
 * from selling and parking baskets to backup, demo reset and staff permissions. Every call goes
 * through act, which pumps the main looper until the view model has stayed idle. Each test then
 * reads the latest book and checks the stock, cash and balances the job should leave. Most tests
 * begin with stocked, so ten sugar at 2.00 each is the common starting point.
 */
package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zw.co.zimbiz.MainActivity
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.PurchaseLine
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.Supplier

/** The jobs of the app, each through the view model the Hilt graph builds for MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BizViewModelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val vm = ViewModelProvider(activity)[BizViewModel::class.java]
    /**
     * A getter, so each read sees the view model's current book rather than one taken when the
     * test started.
     */
    private val book: Book get() = vm.book.value

    /** Runs one action and the main looper until the view model is idle and the book caught up. */
    private fun act(action: () -> Unit) {
        action()
        // Idle means busy read false on ten checks in a row, about 100 ms of quiet, so work queued
        // after a short gap is still waited for. After 30 seconds the loop returns anyway and the
        // assertions decide.
        val end = System.currentTimeMillis() + 30_000
        var quiet = 0
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            if (vm.busy.value) quiet = 0 else quiet++
        }
    }

    /**
     * Onboards with a six-character PIN, which the backup test reuses to unlock.
     */
    private fun open(demo: Boolean = false) = act { vm.onboard(Business(name = "Rudo's Shop", owner = "Rudo", demo = demo), "123456") }

    private fun stocked(): Product {
        open()
        act { vm.product(Product(name = "Sugar 2kg", cost = "1.50", price = "2.00", quantity = "10")) }
        // single() fails if onboarding added products, so this relies on a plain business starting
        // empty.
        return book.products.single()
    }

    private fun sell(product: Product, quantity: String, paid: String, customer: Customer? = null): Sale {
        act { vm.run { vm.sale(listOf(CartItem(product.id, quantity)), "USD", listOf(Payment("Cash", paid)), customer?.id, "", null) {} } }
        // The sale is read back as the newest one in the book.
        return book.sales.last()
    }

    @Test
    fun saleLowersStockAndTakesCash() {
        val sugar = stocked()
        val sale = sell(sugar, "3", "6.00")
        // 3 units at 2.00 make 6.00, and stock falls from 10 to 7. The cash paid becomes the only
        // cash entry.
        assertEquals("6.00", sale.total().toPlainString())
        assertEquals("7", book.products.single().quantity)
        assertEquals("6.00", book.business!!.cashEntries.single().amount)
    }

    @Test
    fun basketParkedAndResumed() {
        val sugar = stocked()
        val basket = CheckoutDraft(items = mapOf(sugar.id to "2"))
        act { vm.parkSale(basket, "Table 4") {} }
        val parked = book.business!!.parked.single()
        var resumed: CheckoutDraft? = null
        // Resuming hands the same draft back through the callback. It also stores the draft as the
        // current user's checkout and removes it from the parked list.
        act { vm.resumeParked(parked.id) { resumed = it } }
        assertEquals(basket, resumed)
        assertEquals(basket, book.business!!.checkouts[vm.user.value!!.id])
        assertTrue(book.business!!.parked.isEmpty())
    }

    @Test
    fun quotationAcceptedAndConverted() {
        val sugar = stocked()
        act { vm.draft(mapOf(sugar.id to "2"), "USD", "0", null, "", "Quotation") }
        val quote = book.drafts.single()
        // A quotation holds no stock, so 10 remain. When it is accepted and converted, the sale
        // takes 2 and the sale and quotation each point to the other.
        assertEquals("10", book.products.single().quantity)
        act { vm.quotationState(quote.id, "Accepted") }
        act { vm.convertQuotation(quote.id, "4.00", "Cash") }
        val sale = book.sales.single()
        assertEquals(quote.id, sale.sourceQuotationId)
        assertEquals(sale.id, book.drafts.single().convertedSaleId)
        assertEquals("8", book.products.single().quantity)
    }

    @Test
    fun voidPutsStockBack() {
        val sugar = stocked()
        val sale = sell(sugar, "3", "6.00")
        act { vm.void(sale, "Rang up the wrong item") }
        // Voiding keeps the sale with status Voided and returns the 3 units, bringing stock back
        // to 10.
        assertEquals("Voided", book.sales.single().status)
        assertEquals("10", book.products.single().quantity)
    }

    @Test
    fun customerRepaysCredit() {
        val sugar = stocked()
        act { vm.customer(Customer(name = "Tendai")) }
        val tendai = book.customers.single()
        sell(sugar, "3", "2.00", tendai)
        // 6.00 of sugar paid with 2.00 leaves 4.00 owed; the 4.00 repayment brings the balance to
        // zero.
        assertEquals("4.00", Ledger.balance(book, tendai.id, "USD").toPlainString())
        act { vm.debt(tendai, "4.00", "USD", "Cash repayment", false, "Cash") }
        assertEquals(0, Ledger.balance(book, tendai.id, "USD").signum())
    }

    @Test
    fun productSavedAndStockCountPosted() {
        val sugar = stocked()
        // Saving a product with a quantity records one movement whose reason is Opening stock.
        assertEquals("Opening stock", book.movements.single().reason)
        act { vm.startStockTake() }
        act { vm.recordCount(sugar.id, "7") }
        act { vm.finishStockTake("Shelf A") }
        assertEquals("7", book.products.single().quantity)
        // The reference given when finishing is kept on the stored count.
        assertEquals("Shelf A", book.business!!.stockCounts.single().reference)
    }

    @Test
    fun goodsReceivedAndSupplierPaid() {
        val sugar = stocked()
        act { vm.supplier(Supplier(name = "Harare Wholesale")) }
        val supplier = book.business!!.suppliers.single()
        val purchase = Purchase(supplierId = supplier.id, reference = "INV-7", currency = "USD", rate = "27", lines = listOf(PurchaseLine(sugar.id, sugar.name, "5", "1.20")), actorId = "")
        act { vm.receivePurchase(purchase, "0", "Cash") }
        // Receiving 5 raises stock from 10 to 15. With 0 paid on receipt the purchase owes 5 ×
        // 1.20 = 6.00, which the supplier payment clears.
        assertEquals("15", book.products.single().quantity)
        assertEquals("6.00", Purchasing.balance(book, purchase.id).toPlainString())
        act { vm.paySupplier(purchase.id, "6.00", "Cash", "Paid INV-7") }
        assertEquals(0, Purchasing.balance(book, purchase.id).signum())
    }

    @Test
    fun expenseBackDated() {
        open()
        act { vm.expense(Expense(category = "Rent", amount = "50.00", currency = "USD"), "2024-01-15") }
        // The stored time is the start of the given day in the device's zone, as epoch
        // milliseconds.
        val day = LocalDate.parse("2024-01-15").atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(day, book.expenses.single().time)
    }

    @Test
    fun cashCountedAfterOwnerCashOut() {
        val sugar = stocked()
        sell(sugar, "3", "6.00")
        act { vm.cashMovement("USD", "-5.00", "Owner drawings") }
        assertEquals("-5.00", book.business!!.cashEntries.last().amount)
        act { vm.cashCount("USD", "0", "1.00", "") }
        val count = book.business!!.cashCounts.single()
        // Expected cash is the 6.00 sale less the 5.00 drawing, 1.00, and the difference is 0.00.
        assertEquals("1.00", count.expected)
        assertEquals("0.00", count.difference)
    }

    @Test
    fun backupWrittenAndRestoredAsksForThePinAgain() {
        val sugar = stocked()
        val context: Context = activity
        val file = Uri.fromFile(File(context.cacheDir, "zimbiz.zbb"))
        act { vm.run { vm.backup(context, file, "a long passphrase") } }
        act { vm.product(Product(name = "Salt 1kg", price = "1.00")) }
        // Salt is added after the backup, so its absence after the restore shows the book came
        // from the file.
        assertEquals(2, book.products.size)
        var restored: Book? = null
        act { vm.run { restored = vm.readBackup(context, file, "a long passphrase") } }
        val owner = vm.user.value!!
        act { vm.restore(restored!!) }
        // Restoring signs the user out. The old owner's id with the original PIN then unlocks
        // again.
        assertNull(vm.user.value)
        assertEquals(listOf(sugar.id), book.products.map { it.id })
        act { vm.unlock(owner.id, "123456") }
        assertEquals(owner.id, vm.user.value?.id)
    }

    @Test
    fun demoBusinessReset() {
        open(demo = true)
        assertEquals(2, book.products.size)
        // 86_000_000 ms is just under a day, so the seeded sale lies roughly a day or more in the
        // past.
        assertTrue(book.sales.single().time < System.currentTimeMillis() - 86_000_000L)
        act { vm.resetDemo() }
        assertNull(book.business)
        assertNull(vm.user.value)
    }

    @Test
    fun ownerPreparesFiscalTestRecord() {
        val sugar = stocked()
        val sale = sell(sugar, "1", "2.00")
        act { vm.fiscalPreparation(true) }
        act { vm.prepareFiscal(sale.id) }
        assertTrue(book.business!!.fiscalPreparation)
        assertEquals(sale.id, book.business!!.fiscalOutbox.single().document.sourceSaleId)
    }

    @Test
    fun staffRefusedOnTrialAndWithoutPermission() {
        open()
        act { vm.addUser("Tendai", "654321", setOf("sales")) }
        // On the trial plan, adding staff is refused and the user list keeps only the owner.
        assertEquals("Business plan required", vm.message.value)
        assertEquals(1, book.users.size)
        val clerk = LocalUser(name = "Chipo", permissions = setOf("sales"))
        // The clerk is written straight into storage through the repository, without addUser, so
        // the test reaches the permission check alone.
        act { runBlocking { vm.repository.mutate { it.copy(users = it.users + clerk) } } }
        // The clerk was stored with no PIN, and an empty PIN unlocks it.
        act { vm.lock(); vm.unlock(clerk.id, "") }
        assertEquals(clerk.id, vm.user.value?.id)
        act { vm.product(Product(name = "Salt 1kg", price = "1.00")) }
        // A user with only the sales permission cannot save a product, and nothing is stored.
        assertEquals("Owner permission required: inventory", vm.message.value)
        assertTrue(book.products.isEmpty())
    }
}
