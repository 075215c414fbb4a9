package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import java.math.RoundingMode
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.ParkedSale
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

/** Point-of-sale workflow rules. */
object Pos {
    const val MAX_PARKED = 20

    /** Look-up is exact and within active products: barcode first, then SKU ignoring case. */
    fun find(products: List<Product>, code: String): Product? {
        val value = code.trim()
        if (value.isEmpty()) return null
        // Blank barcodes and SKUs never match, so products without them can't be picked by an
        // empty code.
        return products.firstOrNull { it.active && it.barcode.isNotBlank() && it.barcode == value }
            ?: products.firstOrNull { it.active && it.sku.isNotBlank() && it.sku.equals(value, true) }
    }

    /** Steps a cart line's quantity; a line that reaches zero or below is removed. */
    fun add(cart: Map<String, String>, productId: String, step: BigDecimal = BigDecimal.ONE): Map<String, String> {
        val next = (cart[productId]?.toBigDecimalOrNull() ?: BigDecimal.ZERO).add(step)
        // Stepping a line to zero or a negative quantity drops it, so the cart never holds
        // non-positive quantities.
        if (next.signum() <= 0) return cart - productId
        // Stored as a plain string without trailing zeros: 2.50 plus 0.50 is kept as "3", not
        // "3.00".
        return cart + (productId to next.stripTrailingZeros().toPlainString())
    }

    /** Product price converted to the given currency at the business rate, rounded to money. */
    fun unitPrice(book: Book, product: Product, currency: String): BigDecimal =
        dec(money(convert(product.price, product.currency, currency, book.business!!.rate)))

    /** Products whose cart quantity exceeds stock on hand, for a business that tracks inventory
     *  and doesn't allow negative stock. */
    fun shortages(book: Book, cart: Map<String, String>): List<Product> {
        val business = book.business ?: return emptyList()
        if (!business.inventory || business.negativeStock) return emptyList()
        return cart.mapNotNull { (productId, raw) ->
            val product = book.products.firstOrNull { it.id == productId } ?: return@mapNotNull null
            // Quantities that don't parse are skipped rather than reported as shortages.
            val quantity = raw.toBigDecimalOrNull() ?: return@mapNotNull null
            product.takeIf { quantity > dec(it.quantity) }
        }
    }

    /** Suggested cash amounts: the exact total first, then the total rounded up to each note
     *  step, at most five. */
    fun quickCash(total: BigDecimal): List<BigDecimal> {
        if (total.signum() <= 0) return emptyList()
        val exact = total.setScale(2, RoundingMode.HALF_UP)
        val roundings = noteSteps.map { note ->
            exact.divide(note, 0, RoundingMode.CEILING).multiply(note).setScale(2)
        }
        // Roundings equal to the exact total are dropped, and so are duplicates. With the exact
        // total and six note steps there can be seven amounts, so only the first five are kept.
        // For 23.40 that is 23.40, 24, 25, 30 and 40.
        return (listOf(exact) + roundings.filter { it > exact })
            .distinct()
            .take(5)
    }

    /**
     * Cash *paid* may exceed the total so change can be returned, but only the sale total is
     * recorded against it. Other payments are split by [CheckoutPayments].
     */
    fun tender(method: String, paid: String, secondMethod: String, second: String, total: BigDecimal): Tender {
        if (method == "Cash" && paid.isNotBlank()) {
            Validation.decimal(paid)
            val tendered = dec(paid)
            // Only up to the total is recorded, and a negative total applies nothing, so cash paid
            // never overstates the sale.
            val applied = tendered.min(total.max(BigDecimal.ZERO))
            val change = tendered.subtract(applied)
            return Tender(
                payments = listOf(Payment("Cash", money(applied))),
                tendered = if (change.signum() > 0) money(tendered) else "",
                change = change,
            )
        }

        val components = CheckoutPayments.components(method, paid, secondMethod, second, total)
        return Tender(components, tendered = "", change = BigDecimal.ZERO)
    }

    data class Tender(val payments: List<Payment>, val tendered: String, val change: BigDecimal)

    /**
     * Saves the basket as a parked sale and clears it from the actor's checkout when it is the
     * active one.
     */
    fun park(
        book: Book,
        actorId: String,
        actorName: String,
        label: String,
        draft: CheckoutDraft,
        now: Long = System.currentTimeMillis(),
    ): Book {
        val business = requireNotNull(book.business)
        require(draft.items.isNotEmpty()) { "Add products before parking a sale" }
        require(business.parked.size < MAX_PARKED) {
            "Up to $MAX_PARKED sales can be parked. Complete or discard one first."
        }
        /**
         * The draft id must not already belong to a completed sale or another parked sale, so one
         * basket can't be saved twice.
         */
        require(book.sales.none { it.id == draft.id } && business.parked.none { it.draft.id == draft.id }) {
            "This basket was already saved"
        }

        /**
         * The default label numbers from the current count, so labels can repeat after a discard.
         */
        val name = label.trim().ifBlank { "Parked sale ${business.parked.size + 1}" }
        require(name.length <= 60) { "Use a label of up to 60 characters" }
        val parked = ParkedSale(
            label = name,
            draft = draft,
            parkedBy = actorId,
            parkedByName = actorName,
            createdAt = now,
        )

        /**
         * The actor's checkout is cleared only when it holds this same draft; a different active
         * basket is left alone.
         */
        val checkouts = if (business.checkouts[actorId]?.id == draft.id) {
            business.checkouts - actorId
        } else {
            business.checkouts
        }
        return book.copy(
            business = business.copy(
                checkouts = checkouts,
                parked = business.parked + parked,
            ),
        )
    }

    /**
     * Restores a parked sale into the actor's checkout, which must be empty; baskets are never
     * merged.
     */
    fun resume(book: Book, actorId: String, parkedId: String): Book {
        val business = requireNotNull(book.business)
        val parked = business.parked.firstOrNull { it.id == parkedId }
            ?: throw IllegalArgumentException("This parked sale was already resumed or discarded")
        val current = business.checkouts[actorId]
        // A checkout that exists but has no items may be overwritten; only a non-empty basket
        // blocks resuming.
        if (current?.items?.isNotEmpty() == true) {
            throw IllegalArgumentException("Finish, park or discard the current basket first")
        }

        // Resuming removes the parked entry, so the same parked sale can't be resumed twice.
        val remaining = business.parked.filterNot { it.id == parkedId }
        return book.copy(
            business = business.copy(
                checkouts = business.checkouts + (actorId to parked.draft),
                parked = remaining,
            ),
        )
    }

    /** Removes only a parked basket, never completed sales. */
    fun discard(book: Book, parkedId: String): Book {
        val business = requireNotNull(book.business)
        if (business.parked.none { it.id == parkedId }) {
            require(false) { "This parked sale was already resumed or discarded" }
        }
        return book.copy(
            business = business.copy(
                parked = business.parked.filterNot { it.id == parkedId },
            ),
        )
    }

    /** Cash note steps in whole currency units. */
    private val noteSteps = listOf(1, 5, 10, 20, 50, 100).map { BigDecimal.valueOf(it.toLong()) }
}
