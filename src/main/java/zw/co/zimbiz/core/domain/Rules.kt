/*
 * Applies subscription and checkout rules to a bookkeeping model and turns a cart into a recorded
 * sale. `checkout` validates its inputs and, when a quotation is given, checks the cart against
 * that quotation. It prices each cart item into a `Line`, then checks payments, tendered cash and
 * customer credit. It returns a new `Book` carrying the sale, stock movements, reduced product
 * quantities, the quotation marked as converted and any unpaid balance as a debt. `checkout`
 * builds that result with `copy` rather than changing its argument, so callers must keep the
 * returned `Book`.
 */
package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import java.math.RoundingMode
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Line
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money

object Rules {

    // Grace period that absorbs device clock drift.
    private const val clockSkewMillis = 3L * 24 * 60 * 60 * 1000

    /**
     * Trial plans run 30 days from `started`, and other plans run until `licenceUntil`; both get
     * the three-day skew on top. For example, with `started` at 0 a trial stays active while `now`
     * is at most 2,851,200,000 ms, which is 33 days.
     */
    fun active(b: Business, now: Long = System.currentTimeMillis()): Boolean = if (b.plan == "Trial")
        now <= b.started + 30L * 24 * 60 * 60 * 1000 + clockSkewMillis
    else now <= b.licenceUntil + clockSkewMillis

    private const val expiredMessage = "Subscription expired. Your data remains available for export."

    /**
     * Maps "Business" to 5000 and "Starter" to 500; any other plan, including "Trial", gets 100.
     */
    fun limit(b: Business): Int = when (b.plan) {
        "Business" -> 5000; "Starter" -> 500; else -> 100
    }

    fun checkout(
        book: Book, cart: List<CartItem>, currency: String, payments: List<Payment>,
        customerId: String?, actor: String, notes: String, due: Long?,
        tax: String = "0", checkoutId: String = id(), quotationId: String? = null, tendered: String = ""
    ): Book {
        // Rejects a checkout id that is already stored, so the same checkout cannot be saved
        // twice. The default `id()` supplies a new id when none is passed.
        require(book.sales.none { it.id == checkoutId }) {
            "This sale was already saved. Start a new sale."
        }
        Validation.currency(currency)
        Validation.decimal(tax)
        val business = requireNotNull(book.business)
        // `first` throws if the quotation id is not among the drafts.
        val original = quotationId?.let { id -> book.drafts.first { it.id == id } }
        if (original != null) {
            require(original.documentState == "Accepted" && original.convertedSaleId == null &&
                book.sales.none { it.sourceQuotationId == original.id }) {
                "Accept this quotation first; converted quotations cannot be sold twice"
            }
            // A converted quotation must match the sale exactly: same currency, customer and tax,
            // and the same quantity for each product.
            require(
                currency == original.currency && customerId == original.customerId &&
                    dec(tax) == dec(original.tax) &&
                    cart.associate { it.productId to dec(it.quantity) } ==
                        original.lines.associate { it.productId to dec(it.quantity) }
            )
        }
        // Using the quotation's rate keeps converted prices equal to those quoted.
        val rate = original?.rate ?: business.rate
        require(active(business)) { expiredMessage }
        require(cart.isNotEmpty()) { "Add at least one product" }

        // Later lookups by product id assume one line per product.
        require(cart.map { it.productId }.distinct().size == cart.size) { "Duplicate cart items" }

        val lines = cart.map { item ->
            Validation.decimal(item.quantity, scale = 3); Validation.decimal(item.discount)
            val p = book.products.first { it.id == item.productId }
            require(p.active && dec(item.quantity) > BigDecimal.ZERO) { "Quantity must be positive" }
            // Stock is checked only when inventory is tracked and negative stock is not allowed.
            if (business.inventory && !business.negativeStock)
                require(dec(p.quantity) >= dec(item.quantity)) { "Not enough stock: ${p.name}" }
            val sourceLine = original?.lines?.first { it.productId == p.id }
            // A quoted price takes precedence over the product price; otherwise the product price
            // is converted into the sale currency and rounded with `money`.
            val price = sourceLine?.price ?: money(convert(p.price, p.currency, currency, rate))
            // Cost keeps eight decimals with trailing zeros stripped, so 1.23450000 becomes
            // "1.2345".
            val cost = convert(p.cost, p.currency, currency, rate)
                .setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            Validation.decimal(cost, scale = 8)
            Validation.decimal(price)
            // The discount may range from zero up to the rounded gross amount; for a price of 2.50
            // and a quantity of 3, that is at most 7.50.
            require(dec(item.discount) >= BigDecimal.ZERO && dec(item.discount) <= dec(money(dec(price).multiply(dec(item.quantity))))) { "Invalid discount" }
            sourceLine?.copy(cost = cost) ?: Line(p.id, p.name, p.category, item.quantity, cost, price, item.discount)
        }
        payments.forEach { Validation.decimal(it.amount) }
        require(payments.none { dec(it.amount) < BigDecimal.ZERO }) { "Payment cannot be negative" }
        // Sale numbers count existing sales, so a book with two sales produces "S-3".
        val sale = Sale(checkoutId, "S-${book.sales.size + 1}", lines = lines, currency = currency, rate = rate, payments = payments, customerId = customerId, staff = actor, notes = notes, due = due, tax = tax, sourceQuotationId = quotationId, tendered = tendered)
        Validation.decimal(money(sale.total()))
        if (tendered.isNotBlank()) {
            Validation.decimal(tendered)
            // The cash received must cover at least the cash portion of the payments.
            require(dec(tendered) >= sale.cashPaid()) { "Cash received cannot be less than the cash applied to the sale" }
        }
        require(sale.paid() <= sale.total()) { "Payment exceeds sale total" }
        // Any nonzero balance requires credit to be enabled and an active customer with this id.
        if (sale.balance().signum() != 0)
            require(business.credit && book.customers.any { it.id == customerId && it.active }) { "Choose a customer for credit" }
        if (sale.balance() > BigDecimal.ZERO) {
            val customer = book.customers.first { it.id == customerId }
            if (customer.creditLimit.isNotBlank()) {
                // Recorded debts are converted to the business currency at each debt's own rate.
                // The new balance is then added before comparing against the limit.
                val current = book.debts.filter { it.customerId == customerId }.fold(BigDecimal.ZERO) {
                    sum, debt -> sum + convert(debt.amount, debt.currency, business.currency, debt.rate)
                }
                require(current + convert(money(sale.balance()), currency, business.currency, rate) <= dec(customer.creditLimit)) { "Customer credit limit exceeded" }
            }
        }
        // Each line becomes a negative movement, so a quantity of "2" gives a delta of "-2".
        val movements = if (business.inventory) lines.map {
            Movement(productId = it.productId, delta = dec(it.quantity).negate().toPlainString(), reason = "Sale ${sale.number}", saleId = sale.id)
        } else emptyList()

        // Drops any stored checkout entry carrying this checkout id.
        val nextBusiness = business.copy(checkouts = business.checkouts.filterValues { it.id != checkoutId })

        // Product quantities fall only when inventory is tracked. A debt is added only for a
        // positive balance. The `customerId!!` is non-null here because the credit check already
        // required a customer with this id.
        return book.copy(
            business = nextBusiness,
            sales = book.sales + sale,
            drafts = book.drafts.map {
                // Setting `convertedSaleId` makes the quotation check reject a second conversion.
                if (it.id == quotationId) it.copy(updatedAt = sale.time, convertedSaleId = sale.id) else it
            },
            products = book.products.map { p -> lines.find { it.productId == p.id }?.let { if (business.inventory) p.copy(quantity = dec(p.quantity).subtract(dec(it.quantity)).toPlainString(), updatedAt = System.currentTimeMillis()) else p } ?: p },
            movements = book.movements + movements,
            debts = book.debts + if (sale.balance() > BigDecimal.ZERO) listOf(Debt(customerId = customerId!!, amount = money(sale.balance()), currency = currency, rate = rate, reason = "Sale ${sale.number}", saleId = sale.id, due = due)) else emptyList()
        )
    }
}
