/*
 * Records supplier deliveries and supplier payments on a Book, returning a new copy each time
 * rather than changing the one passed in. receive checks the delivery, raises stock and average
 * cost for each received product, and appends the purchase, one positive payable entry for its
 * total and one movement per line. It then hands any upfront amount to pay. pay appends a negative
 * payable entry, and balance sums a purchase's entries, so pay works only after receive has stored
 * that purchase.
 */
package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.PayableEntry
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

object Purchasing {
    val methods = listOf("Cash", "Mobile money", "Bank transfer", "Card", "Other")
    /**
     * The received total is positive and each payment is negative, so a total of 100 with one
     * payment of 30 gives 100 + (-30) = 70 still owed.
     */
    fun balance(book: Book, purchaseId: String) = book.business!!.payables.filter { it.purchaseId == purchaseId }.fold(BigDecimal.ZERO) { sum, entry -> sum + dec(entry.amount) }

    fun receive(book: Book, purchase: Purchase, paid: String, method: String): Book {
        val business = book.business!!
        require(Rules.active(business)) { "Plan expired; existing records remain exportable" }
        require(business.inventory) { "Enable inventory tracking before receiving stock" }
        require(business.suppliers.any { it.id == purchase.supplierId && it.active }) { "Choose an active supplier" }
        require(purchase.reference.isNotBlank()) { "Enter the supplier invoice or delivery reference" }
        // Rejects a reused purchase id, or a reference this supplier already used, compared
        // ignoring case, so "INV-7" and "inv-7" clash.
        require(business.purchases.none { it.id == purchase.id || it.supplierId == purchase.supplierId && it.reference.equals(purchase.reference, true) }) { "This delivery reference was already received" }
        Validation.currency(purchase.currency); Validation.rate(purchase.rate); Validation.decimal(paid); require(method in methods)
        // Parsed only so a malformed due date throws before anything is recorded.
        if (purchase.due.isNotBlank()) LocalDate.parse(purchase.due)
        // Each product may appear once, because the stock update below takes only the first line
        // that matches a product.
        require(purchase.lines.isNotEmpty() && purchase.lines.map { it.productId }.distinct().size == purchase.lines.size) { "Add distinct products" }
        purchase.lines.forEach { line -> Validation.decimal(line.quantity, scale = 3); Validation.decimal(line.unitCost); require(dec(line.quantity) > BigDecimal.ZERO) { "Received quantity must be positive" }; require(book.products.any { it.id == line.productId && it.active }) { "A received product is unavailable" } }
        // A zero payment is allowed and later skips pay, and a payment equal to the total settles
        // the purchase at once.
        Validation.decimal(money(purchase.total())); require(purchase.total() > BigDecimal.ZERO && dec(paid) <= purchase.total()) { "Payment must be between zero and the purchase total" }
        // Received stock is added and the unit cost becomes the weighted average of old and new stock.
        val products = book.products.map { product -> val line = purchase.lines.firstOrNull { it.productId == product.id } ?: return@map product; require(dec(product.quantity) >= BigDecimal.ZERO) { "Correct negative stock before receiving ${product.name}" }; val quantity = dec(product.quantity) + dec(line.quantity); Validation.decimal(quantity.toPlainString(), scale = 3); val cost = convert(line.unitCost, purchase.currency, product.currency, purchase.rate); val averageCost = (dec(product.quantity) * dec(product.cost) + dec(line.quantity) * cost).divide(quantity, 2, RoundingMode.HALF_UP); product.copy(quantity = quantity.toPlainString(), cost = money(averageCost), supplier = business.suppliers.first { it.id == purchase.supplierId }.name, updatedAt = purchase.time) }
        // Purchase, payable, stock and movements are all added in a single copy, so a failed check
        // above leaves the book unchanged.
        var updated = book.copy(
            business = business.copy(
                purchases = business.purchases + purchase,
                payables = business.payables + PayableEntry(
                    purchaseId = purchase.id,
                    supplierId = purchase.supplierId,
                    amount = money(purchase.total()),
                    currency = purchase.currency,
                    rate = purchase.rate,
                    reason = "Received ${purchase.reference}",
                    actorId = purchase.actorId,
                    time = purchase.time,
                ),
            ),
            products = products,
            movements = book.movements + purchase.lines.map {
                // The movement's delta is the line's quantity string as entered, without the
                // scaling applied to stock.
                Movement(
                    productId = it.productId,
                    delta = it.quantity,
                    reason = "Purchase ${purchase.reference} (${purchase.id})",
                    time = purchase.time,
                )
            },
        )
        // pay runs on the updated book so that it can find this purchase and see its full total as
        // the balance.
        if (dec(paid) > BigDecimal.ZERO) updated = pay(updated, purchase.id, paid, method, "Payment on receipt ${purchase.reference}", purchase.actorId)
        return updated
    }

    fun pay(book: Book, purchaseId: String, amount: String, method: String, reason: String, actorId: String): Book {
        val business = book.business!!
        // Throws if no purchase has this id.
        val purchase = business.purchases.first { it.id == purchaseId }
        // The amount must be above zero and no more than the unpaid balance, so a balance of 70
        // accepts 70 but rejects 70.01.
        Validation.decimal(amount); require(dec(amount) > BigDecimal.ZERO && dec(amount) <= balance(book, purchaseId)) { "Payment exceeds this purchase's unpaid balance" }; require(method in methods && reason.isNotBlank()) { "Choose a payment method and enter a reference" }
        // The entry stores the payment negated, in the purchase's own currency and rate, so
        // balance can add it directly.
        return book.copy(
            business = business.copy(
                payables = business.payables + PayableEntry(
                    purchaseId = purchase.id,
                    supplierId = purchase.supplierId,
                    amount = money(-dec(amount)),
                    currency = purchase.currency,
                    rate = purchase.rate,
                    method = method,
                    reason = reason,
                    actorId = actorId,
                ),
            ),
        )
    }
}
