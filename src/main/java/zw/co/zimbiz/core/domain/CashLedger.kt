/*
 * Turns newly added cash sales, expenses, customer payments and supplier payments into cash
 * entries, then checks counted cash against those entries. post compares the book before and after
 * a change. expected and count read the entry list, and each count records how many entries it
 * covered, so the next expected sum starts after them. Counts are kept per currency.
 */
package zw.co.zimbiz.core.domain

import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CashCount
import zw.co.zimbiz.core.model.CashEntry
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money
import java.math.BigDecimal

object CashLedger {
    /**
     * Without a business, next is returned as is: nothing is posted and nothing is stamped.
     */
    fun post(old: Book, next: Book, actor: LocalUser): Book {
        val business = next.business ?: return next
        val generated = mutableListOf<CashEntry>()
        fun add(id: String, currency: String, amount: String, reason: String) {
            // Zero amounts and source ids that were already posted are skipped, so posting the
            // same change twice adds nothing.
            if (dec(amount).signum() != 0 && business.cashEntries.none { it.sourceId == id }) generated += CashEntry(sourceId = id, currency = currency, amount = amount, reason = reason, actorId = actor.id)
        }
        val oldSales = old.sales.map { it.id }.toSet()
        val soldNow = next.sales.filterNot { it.id in oldSales }
        // Each cash payment of a new sale gets its own entry, keyed by its position in the payment
        // list.
        soldNow.forEach { sale -> sale.payments.forEachIndexed { i, pay -> if (pay.method == "Cash") add("sale:${sale.id}:$i", sale.currency, pay.amount, "Sale ${sale.number}") } }
        val oldExpenses = old.expenses.map { it.id }.toSet()
        // Expenses are stored as positive amounts and posted negated, as cash going out.
        next.expenses.filter { it.id !in oldExpenses && it.method == "Cash" }.forEach { add("expense:${it.id}", it.currency, money(dec(it.amount).negate()), "Expense: ${it.description.ifBlank { it.category }}") }
        val oldDebts = old.debts.map { it.id }.toSet()
        // Only negative debt rows count as customer payments here, and negating them makes the
        // cash entry positive.
        next.debts.filter { it.id !in oldDebts && it.method == "Cash" && dec(it.amount).signum() < 0 }.forEach { add("debt:${it.id}", it.currency, money(dec(it.amount).negate()), "Customer payment: ${it.reason}") }
        val oldPayables = (old.business?.payables ?: emptyList()).map { it.id }.toSet()
        // Supplier payments keep their negative sign, which posts them as cash going out.
        business.payables.filter { it.id !in oldPayables && it.method == "Cash" && dec(it.amount).signum() < 0 }.forEach { add("supplier:${it.id}", it.currency, it.amount, "Supplier payment: ${it.reason}") }
        val book = next.copy(business = business.copy(cashEntries = business.cashEntries + generated))
        // Only the new sales, expenses and debts are stamped with the acting user.
        val stamped = book.copy(
            sales = next.sales.map { s -> if (s.id !in oldSales) s.copy(createdByUserId = actor.id) else s },
            expenses = next.expenses.map { e -> if (e.id !in oldExpenses) e.copy(recordedByUserId = actor.id) else e },
            debts = next.debts.map { d -> if (d.id !in oldDebts) d.copy(recordedByUserId = actor.id) else d },
        )
        // When fiscal preparation is on, each new sale id is passed in turn to
        // FiscalOutbox.prepare, and each call works on the book the previous call returned.
        return if (business.fiscalPreparation) soldNow.fold(stamped) { prepared, sale -> FiscalOutbox.prepare(prepared, sale.id) } else stamped
    }

    fun expected(book: Book, currency: String, opening: String): String {
        Validation.currency(currency); Validation.decimal(opening)
        val business = book.business!!
        val previous = business.cashCounts.lastOrNull { it.currency == currency }
        val start = previous?.throughEntryCount ?: 0
        // throughEntryCount is a position in the whole entry list, across all currencies, so
        // entries are skipped by position before the currency filter. Example: the previous count
        // covered 5 entries, and entries 6 to 8 are +10 USD, -4 USD and +3 ZAR. For USD with an
        // opening of 100, the result is money(106).
        val moved = business.cashEntries.drop(start).filter { it.currency == currency }.fold(BigDecimal.ZERO) { total, entry -> total + dec(entry.amount) }
        return money(dec(opening) + moved)
    }

    fun count(book: Book, currency: String, opening: String, counted: String, reason: String, actorId: String): Book {
        Validation.decimal(counted)
        val business = book.business!!
        val previous = business.cashCounts.lastOrNull { it.currency == currency }
        // compareTo ignores scale, so an opening of "50" matches a previous count of "50.00".
        require(previous == null || dec(previous.counted).compareTo(dec(opening)) == 0) { "Opening cash must match the previous count. Record owner cash in/out separately." }
        val exp = expected(book, currency, opening); val diff = money(dec(counted) - dec(exp))
        require(dec(diff).signum() == 0 || reason.isNotBlank()) { "Explain the cash difference before saving" }
        // The new count covers every entry so far, in every currency.
        val row = CashCount(currency = currency, opening = opening, counted = counted, expected = exp, difference = diff, throughEntryCount = business.cashEntries.size, reason = reason, actorId = actorId)
        return book.copy(business = business.copy(cashCounts = business.cashCounts + row))
    }
}
