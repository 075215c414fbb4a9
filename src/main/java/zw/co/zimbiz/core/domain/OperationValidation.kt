/*
 * Checks that a Book's business operations hold together before they are accepted: identifiers are
 * unique, references point at existing users, products, suppliers, purchases and sales, and stored
 * figures agree with their ledgers. A single entry point runs every check in sequence and stops at
 * the first rule that fails by throwing. Purchases are matched against payables grouped by
 * purchase id. Cash counts are chained through the cash entries in list order for each currency.
 * Fiscal outbox jobs are checked against their sales and payload hashes.
 */
package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import java.time.LocalDate
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CashCount
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

internal object OperationValidation {

    fun check(book: Book) {
        // The book must have a business; a null business throws before any other check runs.
        val business = book.business!!
        business.purchases.map { it.id }.requireUnique()
        business.payables.map { it.id }.requireUnique()
        business.cashEntries.map { it.id }.requireUnique()
        // Source ids must also be unique, so no source record can be posted to cash twice.
        business.cashEntries.map { it.sourceId }.requireUnique()
        business.cashCounts.map { it.id }.requireUnique()
        business.fiscalOutbox.map { it.id }.requireUnique()
        // A sale can have at most one fiscal job.
        business.fiscalOutbox.map { it.document.sourceSaleId }.requireUnique()
        val users = book.users.map { it.id }.toHashSet()
        val products = book.products.map { it.id }.toHashSet()
        val suppliers = business.suppliers.map { it.id }.toHashSet()
        val purchases = business.purchases.associateBy { it.id }
        val ledger = business.payables.groupBy { it.purchaseId }
        business.purchases.forEach { purchase ->
            require(purchase.supplierId in suppliers && purchase.actorId in users && purchase.reference.isNotBlank())
            Validation.currency(purchase.currency)
            Validation.rate(purchase.rate)
            require(purchase.lines.isNotEmpty())
            purchase.lines.map { it.productId }.requireUnique()
            purchase.lines.forEach {
                require(it.productId in products)
                Validation.decimal(it.quantity, scale = 3)
                Validation.decimal(it.unitCost)
                require(dec(it.quantity) > BigDecimal.ZERO)
            }
            // A blank due date means there is none; any other value must parse as an ISO date, or
            // parsing throws.
            if (purchase.due.isNotBlank()) LocalDate.parse(purchase.due)
            val entries = ledger[purchase.id].orEmpty()
            // Positive entries are the invoiced amounts; the remaining entries are payments against them.
            require(
                entries.filter { dec(it.amount) > BigDecimal.ZERO }
                    .sumOf { dec(it.amount) }
                    .compareTo(purchase.total()) == 0
            ) { "Supplier invoice ledger does not match received goods" }
            // Payments are the non-positive entries, so the total must not drop below zero.
            // Example: an invoice of 100 with payments of -60 and -40 sums to 0 and passes, but
            // one more payment of -5 gives -5 and is rejected.
            require(entries.sumOf { dec(it.amount) } >= BigDecimal.ZERO) { "Supplier invoice is overpaid" }
        }
        business.payables.forEach { entry ->
            val purchase = requireNotNull(purchases[entry.purchaseId])
            require(
                entry.supplierId == purchase.supplierId && entry.currency == purchase.currency &&
                    entry.rate == purchase.rate && entry.actorId in users && entry.method in Purchasing.methods
            )
            Validation.decimal(entry.amount, true)
        }
        business.cashEntries.forEach { entry ->
            Validation.currency(entry.currency)
            Validation.decimal(entry.amount, true)
            require(entry.actorId in users && entry.reason.isNotBlank())
        }
        // Each cash count continues from the previous count in the same currency.
        val previous = mutableMapOf<String, CashCount>()
        // Counts are walked in list order. throughEntryCount is a prefix length of cashEntries,
        // cannot fall below the previous count in the same currency, and cannot exceed the number
        // of entries.
        business.cashCounts.forEach { count ->
            Validation.currency(count.currency)
            Validation.decimal(count.opening)
            Validation.decimal(count.counted)
            Validation.decimal(count.expected, true)
            Validation.decimal(count.difference, true)
            val priorCount = previous[count.currency]
            require(count.actorId in users && count.throughEntryCount in
                (priorCount?.throughEntryCount ?: 0)..business.cashEntries.size)
            if (priorCount != null) {
                require(dec(count.opening).compareTo(dec(priorCount.counted)) == 0)
            }
            // Only entries added since the previous count in this currency are summed. Example:
            // the prior count covered 3 entries and counted 50; this count covers 5, and entries 3
            // and 4 are +20 and -5, so the expected amount is 65. Entries in other currencies are
            // skipped.
            val expected = dec(count.opening) +
                business.cashEntries.subList(priorCount?.throughEntryCount ?: 0, count.throughEntryCount)
                    .filter { it.currency == count.currency }
                    .fold(BigDecimal.ZERO) { subtotal, entry -> subtotal + dec(entry.amount) }
            // The stored expected amount and difference must equal the recomputed values as
            // formatted by money. A counted amount of 60 against an expected 65 must record a
            // difference of -5.
            require(
                money(expected) == count.expected &&
                    money(dec(count.counted) - dec(count.expected)) == count.difference
            ) { "Cash count does not match its ledger" }
            previous[count.currency] = count
        }
        val sales = book.sales.associateBy { it.id }
        business.fiscalOutbox.forEach { job ->
            require(
                job.environment == "Test" &&
                    job.state in setOf(
                    "NeedsConfiguration", "Ready", "InFlight", "Acknowledged",
                    "Retry", "Rejected", "Cancelled"
                )
            )
            require(job.document.sourceSaleId in sales && job.document.sale.id == job.document.sourceSaleId)
            // compareTo ignores scale, so 10.0 and 10.00 count as equal here.
            require(job.document.payments.sumOf { dec(it.amount) }.compareTo(job.document.sale.total()) == 0)
            if (job.payload != null) {
                // A stored payload must still hash, through FiscalOutbox.digest, to the recorded
                // payloadHash.
                require(job.payloadHash == FiscalOutbox.digest(job.payload)) { "Fiscal payload was modified" }
            }
            // Every state except NeedsConfiguration and Cancelled needs a payload. Acknowledged
            // also needs a non-blank server reference.
            if (job.state !in setOf("NeedsConfiguration", "Cancelled")) {
                require(job.payload != null)
            }
            if (job.state == "Acknowledged") {
                require(!job.serverReference.isNullOrBlank())
            }
        }
        // A converted draft must point to a sale whose sourceQuotationId is the draft's own id.
        book.drafts.forEach { draft ->
            draft.convertedSaleId?.let { convertedSaleId ->
                require(sales[convertedSaleId]?.sourceQuotationId == draft.id)
            }
        }
        business.parked.map { it.id }.requireUnique()
        business.parked.map { it.draft.id }.requireUnique()
        business.parked.forEach { parked ->
            require(parked.label.isNotBlank() && parked.label.length <= 60 && parked.draft.items.isNotEmpty()) {
                "Invalid parked sale"
            }
            // A parked draft whose id is already a sale id counts as already completed and is
            // rejected.
            require(parked.draft.id !in sales) { "A parked sale was already completed" }
            Validation.currency(parked.draft.currency)
            parked.draft.items.forEach { (productId, quantity) ->
                require(productId in products) { "A parked sale refers to a missing product" }
                Validation.decimal(quantity, scale = 3)
            }
        }
        // When no stock take is in progress this check is skipped.
        business.stockTake?.let { take ->
            require(take.actorId in users)
            take.entries.forEach { (productId, entry) ->
                require(productId in products) { "A stock count refers to a missing product" }
                Validation.decimal(entry.expected, true, 3)
                Validation.decimal(entry.counted, scale = 3)
            }
        }
        business.stockCounts.map { it.id }.requireUnique()
        business.stockCounts.forEach { count ->
            require(count.actorId in users && count.reference.isNotBlank() && count.lines.isNotEmpty()) {
                "Invalid stock count record"
            }
            count.lines.map { it.productId }.requireUnique()
            count.lines.forEach { line ->
                require(line.productId in products) { "A stock count refers to a missing product" }
                Validation.decimal(line.expected, true, 3)
                Validation.decimal(line.counted, scale = 3)
                Validation.decimal(line.unitCost, scale = 8)
                Validation.currency(line.currency)
            }
        }
    }

    /**
     * Duplicates are found by comparing the distinct count with the size, so an empty list always
     * passes.
     */
    private fun List<String>.requireUnique() = require(distinct().size == size) { "Duplicate operation IDs" }
}
