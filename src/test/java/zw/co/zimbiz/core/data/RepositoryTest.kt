/*
 * Checks that Repository round-trips a Book through the database StorageModule opens, and that a
 * version-1 database is migrated. The first test writes a book with one record in each list,
 * closes the database, reopens it and compares the snapshot with the original, so any field that
 * is not stored or not read back breaks the equality. The second builds the version-1 schema by
 * hand with raw SQL, with suppliers held inside the business payload JSON. It checks that those
 * suppliers come back after StorageModule opens the file.
 */
package zw.co.zimbiz.core.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CashCount
import zw.co.zimbiz.core.model.CashEntry
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.core.model.FiscalDocument
import zw.co.zimbiz.core.model.FiscalJob
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.ParkedSale
import zw.co.zimbiz.core.model.PayableEntry
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.StockCount
import zw.co.zimbiz.core.model.Supplier
import zw.co.zimbiz.core.model.SupplierQuote

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun everyTableIsReadBackAfterTheDatabaseIsReopened() = runBlocking {
        val book = fullBook()
        // apply runs replace on the fresh database and then closes it. The snapshot below
        // therefore comes from a second instance, not from state held by the one that wrote it.
        StorageModule.database(context).apply { Repository(this).replace(book) }.close()
        val reopened = StorageModule.database(context)
        // Book is compared with the equality that its copy() use implies for a data class, so
        // every list and field must match.
        assertEquals(book, Repository(reopened).snapshot())
        reopened.close()
    }

    @Test
    fun versionOneDatabaseMovesBusinessListsIntoRecords() = runBlocking {
        val supplier = Supplier(id = "sup", name = "Wholesale Ltd")
        // Creates the raw file under the name zimbiz.db, which the test expects
        // StorageModule.database to open next.
        context.openOrCreateDatabase("zimbiz.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE `business` (`id` INTEGER NOT NULL, `payload` TEXT NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            // In this layout each listed table holds only an id and a JSON payload, and there is
            // no table for suppliers.
            for (table in listOf("products", "customers", "sales", "movements", "debts", "expenses", "audit", "users", "drafts")) {
                db.execSQL("CREATE TABLE `$table` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
            val business = Business(name = "Rudo's shop", owner = "Rudo", suppliers = listOf(supplier))
            // Stores the whole Business, supplier list included, as one JSON payload in row 1 with
            // revision 1.
            db.execSQL("INSERT INTO business (id, payload, revision) VALUES (1, ?, 1)", arrayOf(Json.encodeToString(business)))
            // Sets the SQLite user_version to 1, so the next open treats the file as schema
            // version 1.
            db.version = 1
        }
        val migrated = StorageModule.database(context)
        // Safe call because snapshot().business is nullable; a null business compares unequal to
        // the list and fails.
        assertEquals(listOf(supplier), Repository(migrated).snapshot().business?.suppliers)
        migrated.close()
    }

    /** One record in every table of [Tables]. */
    private fun fullBook(): Book {
        // Kept in a variable so the fiscal document below carries the same sale, id and number as
        // the sales list.
        val sale = Sale(number = "INV-1")
        return Book(
            business = Business(
                name = "Rudo's shop", owner = "Rudo",
                suppliers = listOf(Supplier(id = "sup", name = "Wholesale Ltd")),
                supplierQuotes = listOf(SupplierQuote(supplierId = "sup", reference = "Q1", description = "Oil", amount = "30", currency = "USD")),
                purchases = listOf(Purchase(supplierId = "sup", reference = "P1", currency = "USD", rate = "27", lines = emptyList(), actorId = "owner")),
                payables = listOf(PayableEntry(purchaseId = "P1", supplierId = "sup", amount = "30", currency = "USD", rate = "27", reason = "Stock", actorId = "owner")),
                cashEntries = listOf(CashEntry(currency = "USD", amount = "5", reason = "Float", actorId = "owner")),
                cashCounts = listOf(CashCount(currency = "USD", opening = "5", counted = "5", expected = "5", difference = "0", throughEntryCount = 1, reason = "", actorId = "owner")),
                fiscalOutbox = listOf(FiscalJob(document = FiscalDocument(sale.id, sale.number, "Rudo's shop", null, sale, emptyList(), null))),
                parked = listOf(ParkedSale(label = "Table 1", draft = CheckoutDraft(), parkedBy = "owner", parkedByName = "Rudo")),
                stockCounts = listOf(StockCount(reference = "C1", actorId = "owner", startedAt = 0, lines = emptyList())),
            ),
            products = listOf(Product(name = "Cooking oil")),
            customers = listOf(Customer(name = "Tariro")),
            sales = listOf(sale),
            movements = listOf(Movement(productId = "oil", delta = "10")),
            debts = listOf(Debt(customerId = "tariro", amount = "5", currency = "USD", rate = "27", reason = "Credit sale")),
            expenses = listOf(Expense(category = "Rent", amount = "50", currency = "USD")),
            audit = listOf(Audit(action = "Opened")),
            users = listOf(LocalUser(name = "Rudo", owner = true)),
            drafts = listOf(Sale(number = "QUO-1")),
        )
    }
}
