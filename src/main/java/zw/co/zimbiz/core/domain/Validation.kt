/*
 * Checks single input values and whole restored backups, failing through require with an
 * IllegalArgumentException at the first broken rule. The field checks rate, decimal and currency
 * are the building blocks that product and backup call. backup first checks the schema, the owner
 * and user PIN verifiers, and then runs OperationValidation.check. It then checks business
 * settings, supplier quotes and ID uniqueness for each collection. Last, it checks links between
 * products, sales, customers, debts and movements, and that stock quantities match their movement
 * history.
 */
package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import java.time.LocalDate
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.dec

object Validation {
    /**
     * A blank rate passes unless required, so rate("", true) fails and rate("") returns. A
     * non-blank rate may have up to 8 decimals and must be above zero.
     */
    fun rate(value: String, required: Boolean = false) {
        if (value.isBlank()) {
            require(!required) { "Enter an exchange rate when using both currencies" }
            return
        }
        decimal(value, scale = 8)
        require(dec(value).signum() > 0) { "Exchange rate must be positive" }
    }

    /**
     * The regex rejects exponents and allows at most 12 whole digits and 8 fraction digits. The
     * scale and sign are then checked against the arguments. For example, "1.234" matches the
     * regex but fails at the default scale of 2. "-5" fails unless negative is true. Twelve whole
     * digits plus eight decimals gives a precision of 20, which breaks the limit of 18.
     */
    fun decimal(value: String, negative: Boolean = false, scale: Int = 2) {
        require(Regex("-?[0-9]{1,12}(\\.[0-9]{1,8})?").matches(value)) {
            "Enter a plain number with at most 12 digits; exponents are not supported"
        }
        val parsed = dec(value)
        require(parsed.scale() <= scale && parsed.precision() <= 18 && (negative || parsed.signum() >= 0)) {
            "Use a ${if (negative) "valid" else "non-negative"} number with at most $scale decimal places"
        }
    }

    /**
     * The match is exact and case-sensitive, so "zig" is rejected.
     */
    fun currency(value: String) = require(value in setOf("USD", "ZiG")) { "Currency must be USD or ZiG" }

    fun product(candidate: Product) {
        // The SKU is limited to 100 characters, but the error message names only the product name.
        require(candidate.name.isNotBlank() && candidate.name.length <= 200 && candidate.sku.length <= 100) { "Enter a product name (up to 200 characters)" }
        // Only quantity may be negative, and it allows 3 decimals.
        decimal(candidate.cost); decimal(candidate.price); decimal(candidate.quantity, true, 3)
        decimal(candidate.threshold, scale = 3); decimal(candidate.reorder, scale = 3)
        currency(candidate.currency)
    }

    fun backup(book: Book) {
        require(book.schema == Book.SCHEMA_VERSION && book.business != null) { "Unsupported backup schema" }
        // The count check runs first, so single never sees zero or several owners.
        require(book.users.count { it.owner } == 1 && book.users.single { it.owner }.active) { "Backup must have one owner" }
        // A PIN verifier is either blank or exactly 64 characters.
        book.users.forEach { require(it.pinHash.isBlank() || it.pinHash.length == 64) { "Invalid PIN verifier" } }
        val business = book.business
        require(business.name.isNotBlank())
        OperationValidation.check(book)
        require(business.plan in setOf("Trial", "Starter", "Business")) { "Unsupported plan" }
        require(business.rateReviewDays in 1..365)
        // When dual is set, the business rate becomes mandatory.
        currency(business.currency); rate(business.rate, business.dual)
        if (business.dailySalesGoal.isNotBlank()) { decimal(business.dailySalesGoal); require(dec(business.dailySalesGoal).signum() > 0) { "Daily sales goal must be positive" } }
        // IDs must be unique within each collection, not across collections.
        backupUnique(business.suppliers.map { it.id })
        backupUnique(business.supplierQuotes.map { it.id })
        business.suppliers.forEach { require(it.name.isNotBlank() && it.name.length <= 200) }
        business.supplierQuotes.forEach { quote ->
            require(business.suppliers.any { it.id == quote.supplierId }); require(quote.reference.isNotBlank() && quote.description.isNotBlank())
            decimal(quote.amount); require(dec(quote.amount).signum() > 0); currency(quote.currency)
            require(quote.status in setOf("Received", "Shortlisted", "Declined"))
            // An unparseable date throws DateTimeParseException instead of the require error.
            if (quote.validUntil.isNotBlank()) LocalDate.parse(quote.validUntil)
        }
        backupUnique(book.products.map { it.id }); backupUnique(book.customers.map { it.id }); backupUnique(book.sales.map { it.id })
        backupUnique(book.drafts.map { it.id }); backupUnique(book.debts.map { it.id }); backupUnique(book.movements.map { it.id })
        backupUnique(book.users.map { it.id }); backupUnique(book.expenses.map { it.id }); backupUnique(book.audit.map { it.id })
        book.products.forEach { product(it) }
        // Each product's recorded quantity must equal the sum of its stock movements.
        book.products.forEach { product ->
            val movementTotal = book.movements.filter { it.productId == product.id }.fold(BigDecimal.ZERO) { total, entry -> total + dec(entry.delta) }
            require(movementTotal.compareTo(dec(product.quantity)) == 0) { "Stock movement history does not match ${product.name}" }
        }
        book.sales.forEach { sale ->
            require(sale.lines.isNotEmpty()) { "Sale has no items" }; decimal(sale.tax); currency(sale.currency); rate(sale.rate)
            require(sale.status in setOf("Completed", "Voided"))
            if (sale.customerId != null) require(book.customers.any { it.id == sale.customerId })
            sale.lines.forEach { line ->
                require(book.products.any { it.id == line.productId })
                decimal(line.quantity, scale = 3); decimal(line.cost, scale = 8); decimal(line.price); decimal(line.discount)
                require(dec(line.quantity).signum() > 0 && line.total().signum() >= 0)
            }
            sale.payments.forEach { decimal(it.amount) }
            // Payments may not exceed the sale total. A non-blank tendered amount must cover at
            // least the cash part of the payments.
            require(sale.paid() <= sale.total()); if (sale.tendered.isNotBlank()) { decimal(sale.tendered); require(dec(sale.tendered) >= sale.cashPaid()) { "Recorded cash received is below the cash payment" } }
        }
        book.debts.forEach { debt ->
            require(book.customers.any { it.id == debt.customerId }); if (debt.saleId != null) require(book.sales.any { it.id == debt.saleId })
            // A debt amount may be negative.
            decimal(debt.amount, true); currency(debt.currency); rate(debt.rate)
        }
        book.movements.forEach { movement ->
            require(book.products.any { it.id == movement.productId }); decimal(movement.delta, true, 3)
            // A blank category passes, and so does any category in StockControl.categories.
            require(movement.category.isBlank() || movement.category in StockControl.categories) { "Unknown stock movement reason" }
            if (movement.unitCost.isNotBlank()) decimal(movement.unitCost, scale = 8)
            if (movement.currency.isNotBlank()) currency(movement.currency)
        }
        book.expenses.forEach { expense -> decimal(expense.amount); currency(expense.currency); rate(expense.rate) }
    }

    /**
     * Compares the list size with its distinct size, so ["a","b","a"] gives 2 against 3 and fails.
     */
    private fun backupUnique(ids: List<String>) = require(ids.distinct().size == ids.size) { "Duplicate IDs in backup" }
}
