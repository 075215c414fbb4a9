package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

/**
 * Accounting rules over a book. Outstanding balances are DERIVED from an
 * append-only debt ledger rather than stored as a mutable figure; a repayment
 * is appended as negative entries and can never exceed the customer's balance
 * in that currency. All money arithmetic is exact decimal, never float.
 */
object Ledger {

    /** Current owed per currency = Σ of that customer's ledger rows in that currency. */
    fun balance(book: Book, customerId: String, currency: String): BigDecimal =
        book.debts.filter { it.customerId == customerId && it.currency == currency }
            .fold(BigDecimal.ZERO) { acc, d -> acc + dec(d.amount) }

    /** Outstanding amount attributable to one credit sale = Σ of rows referencing it. */
    fun outstanding(book: Book, sale: Sale): BigDecimal =
        book.debts.filter { it.saleId == sale.id }
            .fold(BigDecimal.ZERO) { acc, d -> acc + dec(d.amount) }

    /** True when a completed sale of the customer is past its due time and still owes money. */
    fun overdue(book: Book, customerId: String): Boolean =
        book.sales.any {
            // A sale with no due time is treated as due at Long.MAX_VALUE, so it is never overdue.
            it.customerId == customerId && it.status == "Completed" &&
                (it.due ?: Long.MAX_VALUE) < System.currentTimeMillis() &&
                outstanding(book, it).signum() > 0
        }

    /**
     * Records a settlement: allocates the payment earliest-due-first across the
     * customer's completed sales in that currency and appends a negative debt row
     * per slice. Any remainder becomes a negative row not linked to a sale.
     * Validates the payment fits the balance.
     */
    fun repay(
        book: Book,
        customerId: String,
        amount: String,
        currency: String,
        reason: String,
    ): Book {
        Validation.decimal(amount)
        Validation.currency(currency)
        require(reason.isNotBlank()) { "A payment reference or reason is required" }
        val total = dec(amount)
        // The payment must be positive and no larger than the derived balance. With a balance of
        // 30.00, a payment of 40.00 is rejected before any rows are built.
        require(total.signum() > 0 && total <= balance(book, customerId, currency)) {
            "Payment exceeds the balance in this currency"
        }

        val rows = mutableListOf<Debt>()
        var remaining = total
        // Sales are taken earliest due first. A sale with no due time is ordered by its sale time
        // instead.
        book.sales.filter {
            it.customerId == customerId && it.currency == currency &&
                it.status == "Completed"
        }
            .sortedBy { it.due ?: it.time }
            .forEach { sale ->
                val slice = remaining.min(outstanding(book, sale).max(BigDecimal.ZERO))
                // Outstanding is clamped at zero, so a sale that is already over-repaid takes no
                // slice. Zero slices add no row.
                if (slice.signum() > 0) {
                    rows += Debt(
                        customerId = customerId,
                        amount = money(-slice),
                        currency = currency,
                        rate = sale.rate,
                        reason = reason,
                        saleId = sale.id,
                    )
                    // Each slice is subtracted, so the rows linked to sales never add up to more
                    // than the payment.
                    remaining -= slice
                }
            }
        // A remainder is left only when part of the balance comes from rows not linked to a
        // completed sale. It is recorded at the business rate.
        if (remaining.signum() > 0) {
            rows += Debt(
                customerId = customerId,
                amount = money(remaining.negate()),
                currency = currency,
                rate = book.business!!.rate,
                reason = reason,
            )
        }
        // Existing rows are never changed. The book stays append-only and the balances are
        // recomputed from it.
        return book.copy(debts = book.debts + rows)
    }

    /**
     * Allocates a whole-sale discount across a cart's lines in the sale currency,
     * in cart order and capped at each line's total. Fails when the discount
     * exceeds the sale total.
     */
    fun discount(
        book: Book,
        cart: Map<String, String>,
        currency: String,
        discount: String,
    ): List<CartItem> {
        Validation.decimal(discount)
        var remaining = dec(discount)
        val adjusted = mutableListOf<CartItem>()
        cart.forEach { (id, qty) ->
            val product = book.products.first { it.id == id }
            // Quantities may have up to three decimal places.
            Validation.decimal(qty, scale = 3)
            val lineTotal = dec(money(convert(product.price, product.currency, currency, book.business!!.rate))) * dec(qty)
            // Each share is capped at the line total rounded to money. A discount of 15 over lines
            // of 10 and 8 gives shares of 10 and 5.
            val share = remaining.min(dec(money(lineTotal)))
            remaining -= share
            adjusted += CartItem(id, qty, money(share))
        }
        // Any discount left after the last line means it exceeded the sale total.
        require(remaining.signum() == 0) { "Discount exceeds sale total" }
        return adjusted
    }
}
