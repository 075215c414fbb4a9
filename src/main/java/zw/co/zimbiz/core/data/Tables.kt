/*
 * Keeps a registry of typed tables over a Book, where each table pairs a name, an id extractor, a
 * getter and a setter that returns a changed copy. Book-level tables read and write a Book field
 * directly. Business-scoped tables go through business(), which reaches into the Book's Business
 * record and tolerates its absence. The list in all lets callers walk every table generically, and
 * core() uses the inBusiness flag to strip business-scoped data from a Business.
 */
package zw.co.zimbiz.core.data

import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Book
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
 * The table registry. Every table is reachable through [Tables.all].
 *
 * Top-level records are Book members; business-scoped records live inside
 * the Business record embedded in the Book.
 */
object Tables {

    /** Builds a table whose records live inside the Book's Business record; reads yield an empty list and writes are ignored when there is no business. */
    private fun <T> business(
        key: String,
        id: (T) -> String,
        all: (Business) -> List<T>,
        replace: (Business, List<T>) -> Business
    ) = Table<T>(
        name = key,
        inBusiness = true,
        id = id,
        get = { b -> b.business?.let(all) ?: emptyList() },
        put = { b, items ->
            val biz = b.business
            if (biz == null) b else b.copy(business = replace(biz, items))
        }
    )

    // ── book-level tables ─────────────────────────────────────────────
    val products = Table<Product>("products", false, { it.id }, { it.products }, { b, v -> b.copy(products = v) })
    /**
     * Arguments are positional: the name, the inBusiness flag, the id, the getter, then the
     * setter. Each setter builds a new Book with copy rather than changing the one passed in.
     */
    val customers = Table<Customer>("customers", false, { it.id }, { it.customers }, { b, v -> b.copy(customers = v) })
    val sales = Table<Sale>("sales", false, { it.id }, { it.sales }, { b, v -> b.copy(sales = v) })
    val movements = Table<Movement>("movements", false, { it.id }, { it.movements }, { b, v -> b.copy(movements = v) })
    val debts = Table<Debt>("debts", false, { it.id }, { it.debts }, { b, v -> b.copy(debts = v) })
    val expenses = Table<Expense>("expenses", false, { it.id }, { it.expenses }, { b, v -> b.copy(expenses = v) })
    val audit = Table<Audit>("audit", false, { it.id }, { it.audit }, { b, v -> b.copy(audit = v) })
    val users = Table<LocalUser>("users", false, { it.id }, { it.users }, { b, v -> b.copy(users = v) })
    /**
     * drafts holds Sale records like sales does, but in a separate Book field, so the two tables
     * never share rows.
     */
    val drafts = Table<Sale>("drafts", false, { it.id }, { it.drafts }, { b, v -> b.copy(drafts = v) })

    // ── business-scoped (inside the Book's Business record) ───────────
    val suppliers = business<Supplier>("suppliers", { it.id }, { it.suppliers }, { b, v -> b.copy(suppliers = v) })
    /**
     * Here the setter receives the Business, not the Book; business() handles unwrapping it and
     * placing it back into the Book.
     */
    val supplierQuotes = business<SupplierQuote>("supplierQuotes", { it.id }, { it.supplierQuotes }, { b, v -> b.copy(supplierQuotes = v) })
    val purchases = business<Purchase>("purchases", { it.id }, { it.purchases }, { b, v -> b.copy(purchases = v) })
    val payables = business<PayableEntry>("payables", { it.id }, { it.payables }, { b, v -> b.copy(payables = v) })
    val cashEntries = business<CashEntry>("cashEntries", { it.id }, { it.cashEntries }, { b, v -> b.copy(cashEntries = v) })
    val cashCounts = business<CashCount>("cashCounts", { it.id }, { it.cashCounts }, { b, v -> b.copy(cashCounts = v) })
    val fiscalOutbox = business<FiscalJob>("fiscalOutbox", { it.id }, { it.fiscalOutbox }, { b, v -> b.copy(fiscalOutbox = v) })
    val parked = business<ParkedSale>("parked", { it.id }, { it.parked }, { b, v -> b.copy(parked = v) })
    /**
     * A new table must also be added to all, otherwise generic iteration skips it and core()
     * leaves its collection untouched.
     */
    val stockCounts = business<StockCount>("stockCounts", { it.id }, { it.stockCounts }, { b, v -> b.copy(stockCounts = v) })

    /** Every table, book-level and business-scoped. */
    val all: List<Table<*>> = listOf(
        products, customers, sales, movements, debts, expenses, audit, users, drafts,
        suppliers, supplierQuotes, purchases, payables, cashEntries,
        cashCounts, fiscalOutbox, parked, stockCounts
    )

    /** Returns the business with every business-scoped collection emptied, or null for no business. */
    fun core(business: Business?): Business? {
        // Returning early avoids building a Book whose business is null, where every
        // business-scoped put would just return the Book unchanged.
        if (business == null) return null
        // The filter keeps the nine business-scoped tables, and each clear yields a new Book that
        // feeds the next step. The wrapper Book exists only to carry the Business through the
        // fold, so its own book-level fields are discarded.
        return all.filter { it.inBusiness }.fold(Book(business = business)) { acc, t -> t.clear(acc) }.business
    }
}
