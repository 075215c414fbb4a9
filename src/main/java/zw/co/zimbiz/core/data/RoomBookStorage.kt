/*
 * Stores the book's tables in Room as JSON strings, with one serializer per table name to turn
 * rows into payloads and back. Reads, upserts and deletes all branch on the table name. Nine
 * tables have their own DAO tables. Any other table goes to a shared records table keyed by its
 * name, but only if `table.inBusiness` holds; otherwise the call fails. Business settings are a
 * single row whose revision rises on each save, and `transaction` lets callers group several calls
 * into one Room transaction.
 */
package zw.co.zimbiz.core.data

import androidx.room.withTransaction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CashCount
import zw.co.zimbiz.core.model.CashEntry
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Expense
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

/**
 * The Room-backed [BookStorage].
 *
 * Each store keeps its JSON payload. Tables without a dedicated store go to the shared records
 * table when they belong to the business; business settings live in a single row.
 */
class RoomBookStorage(private val db: BizDatabase) : BookStorage {

  /**
   * A getter, so `db.dao()` is called on every use rather than once.
   */
  private val dao get() = db.dao()
  /**
   * With `encodeDefaults`, properties that still hold their default values are written into the
   * payload too.
   */
  private val json = Json { encodeDefaults = true }

  /**
   * The cast is needed because `mapOf` infers a different serializer type for each entry. Drafts
   * reuse the `Sale` serializer. A table whose name is missing here makes `serializer()` throw
   * through `getValue`.
   */
  @Suppress("UNCHECKED_CAST")
  private val serializers: Map<String, KSerializer<Any?>> = mapOf(
    Tables.products.name to Product.serializer(),
    Tables.customers.name to Customer.serializer(),
    Tables.sales.name to Sale.serializer(),
    Tables.movements.name to Movement.serializer(),
    Tables.debts.name to Debt.serializer(),
    Tables.expenses.name to Expense.serializer(),
    Tables.audit.name to Audit.serializer(),
    Tables.users.name to LocalUser.serializer(),
    Tables.drafts.name to Sale.serializer(),
    Tables.suppliers.name to Supplier.serializer(),
    Tables.supplierQuotes.name to SupplierQuote.serializer(),
    Tables.purchases.name to Purchase.serializer(),
    Tables.payables.name to PayableEntry.serializer(),
    Tables.cashEntries.name to CashEntry.serializer(),
    Tables.cashCounts.name to CashCount.serializer(),
    Tables.fiscalOutbox.name to FiscalJob.serializer(),
    Tables.parked.name to ParkedSale.serializer(),
    Tables.stockCounts.name to StockCount.serializer(),
  ) as Map<String, KSerializer<Any?>>

  /**
   * Any storage calls made inside `block` commit or roll back together.
   */
  override suspend fun <R> transaction(block: suspend () -> R): R =
    db.withTransaction { block() }

  // ---- business settings — a single row ----------------------------------------------

  override suspend fun business(): Business? = dao.business()?.let { json.decodeFromString(it.payload) }

  /**
   * The revision is the stored one plus 1, or 1 when `dao.revision()` returns null. For example, a
   * stored revision of 4 becomes 5.
   */
  override suspend fun putBusiness(business: Business) =
    dao.putBusiness(BusinessRow(payload = json.encodeToString(business), revision = 1 + (dao.revision() ?: 0)))

  // ---- per-table access --------------------------------------------------------------

  override suspend fun <T> rows(table: Table<T>): List<T> {
    // The serializer is looked up before the read, so a table with no serializer fails before any
    // database access.
    val serializer = serializer(table)
    return payloads(table).map { json.decodeFromString(serializer, it) }
  }

  override suspend fun <T> upsert(table: Table<T>, rows: List<T>) {
    val serializer = serializer(table)
    // Each payload is keyed by `table.id(row)`, and an empty list still reaches the DAO as an
    // empty batch.
    write(table, rows.map { table.id(it) to json.encodeToString(serializer, it) })
  }

  /**
   * For example, 1,200 ids make three calls of 500, 500 and 200, and an empty list makes none.
   * Each chunk is its own DAO call unless the caller wraps the delete in `transaction`.
   */
  override suspend fun delete(table: Table<*>, ids: List<String>) {
    // delete in chunks of 500 ids
    ids.chunked(500).forEach { remove(table, it) }
  }

  /**
   * `clearRecords` empties the shared table, which removes every table routed there at once.
   */
  override suspend fun clear() {
    dao.clearProduct(); dao.clearCustomer(); dao.clearSale(); dao.clearMovement(); dao.clearDebt()
    dao.clearExpense(); dao.clearDraft(); dao.clearAudit(); dao.clearLocalUser()
    dao.clearRecords(); dao.clearBusiness()
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> serializer(table: Table<T>) = serializers.getValue(table.name) as KSerializer<T>

  /**
   * Names not listed here fall through to the shared records table, filtered by the table's name.
   */
  private suspend fun payloads(table: Table<*>): List<String> = when (table.name) {
    Tables.products.name -> dao.products().map { it.payload }
    Tables.customers.name -> dao.customers().map { it.payload }
    Tables.sales.name -> dao.sales().map { it.payload }
    Tables.movements.name -> dao.movements().map { it.payload }
    Tables.debts.name -> dao.debts().map { it.payload }
    Tables.expenses.name -> dao.expenses().map { it.payload }
    Tables.audit.name -> dao.audit().map { it.payload }
    Tables.users.name -> dao.users().map { it.payload }
    Tables.drafts.name -> dao.drafts().map { it.payload }
    else -> businessRecords(table) { dao.records(table.name).map { it.payload } }
  }

  /**
   * `RecordRow` stores `table.name` next to the id, which keeps records from different tables
   * apart in the shared table.
   */
  private suspend fun write(table: Table<*>, list: List<Pair<String, String>>) = when (table.name) {
    Tables.products.name -> dao.putProduct(list.map { ProductRow(it.first, it.second) })
    Tables.customers.name -> dao.putCustomer(list.map { CustomerRow(it.first, it.second) })
    Tables.sales.name -> dao.putSale(list.map { SaleRow(it.first, it.second) })
    Tables.movements.name -> dao.putMovement(list.map { MovementRow(it.first, it.second) })
    Tables.debts.name -> dao.putDebt(list.map { DebtRow(it.first, it.second) })
    Tables.expenses.name -> dao.putExpense(list.map { ExpenseRow(it.first, it.second) })
    Tables.audit.name -> dao.putAudit(list.map { AuditRow(it.first, it.second) })
    Tables.users.name -> dao.putLocalUser(list.map { LocalUserRow(it.first, it.second) })
    Tables.drafts.name -> dao.putDraft(list.map { DraftRow(it.first, it.second) })
    else -> businessRecords(table) { dao.putRecords(list.map { RecordRow(table.name, it.first, it.second) }) }
  }

  /**
   * Deletes from the records table are scoped by table name, so equal ids in other tables are
   * kept.
   */
  private suspend fun remove(table: Table<*>, ids: List<String>) = when (table.name) {
    Tables.products.name -> dao.deleteProducts(ids)
    Tables.customers.name -> dao.deleteCustomers(ids)
    Tables.sales.name -> dao.deleteSales(ids)
    Tables.movements.name -> dao.deleteMovements(ids)
    Tables.debts.name -> dao.deleteDebts(ids)
    Tables.expenses.name -> dao.deleteExpenses(ids)
    Tables.audit.name -> dao.deleteAudit(ids)
    Tables.users.name -> dao.deleteLocalUsers(ids)
    Tables.drafts.name -> dao.deleteDrafts(ids)
    else -> businessRecords(table) { dao.deleteRecords(table.name, ids) }
  }

  /**
   * Being `inline` lets the lambda make suspend DAO calls. The block runs only after the check
   * passes; otherwise an `IllegalStateException` is thrown.
   */
  private inline fun <R> businessRecords(table: Table<*>, block: () -> R): R {
    check(table.inBusiness) { "No storage mapping for table ${table.name}" }
    return block()
  }
}
