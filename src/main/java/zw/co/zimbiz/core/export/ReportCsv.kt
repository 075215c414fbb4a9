/*
 * Builds CSV exports of business data. rows() picks a report by its exact title and returns a
 * header row followed by data rows, all as strings, and create() turns those rows into CSV text.
 * Many reports share one filtered list of completed sales and convert amounts into the requested
 * reporting currency with each sale's own rate. Reports that read book.business dereference it
 * with !!, so they need it to be set. Any title not matched falls through to sales totals grouped
 * per line name, or per category for "Sales by category".
 */
package zw.co.zimbiz.core.export

import java.math.BigDecimal
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Line
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

/** Source-data CSV exports. */
object ReportCsv {

    /**
     * Titles are matched case-sensitively, and the header row is returned even when no data rows
     * follow. `from` is a lower bound on time fields, but "Overdue debts", "Debt report",
     * "Supplier balances", "Inventory valuation" and the plain stock listings ignore it.
     */
    fun rows(
        book: Book, report: String, currency: String, from: Long
    ): List<List<String>> {
        // Only the exact status "Completed" counts. This list feeds byName, the staff, payment and
        // daily reports, and the slow-moving check, so all of them share the same date window.
        val sales = book.sales.filter { it.status == "Completed" && it.time >= from }

        // Sums sale line totals, converted to the reporting currency, per name.
        fun byName(nameFor: (Line) -> String): List<List<String>> {
            // Each sale line becomes a pair of its name and its amount. The amount is rounded by
            // money() before conversion with that sale's currency and rate, so sales at different
            // rates can merge under one name. groupBy keeps names in the order they first appear.
            val grouped = sales.flatMap { sale ->
                sale.lines.map { line ->
                    nameFor(line) to convert(money(line.total()), sale.currency, currency, sale.rate)
                }
            }.groupBy({ it.first }, { it.second })
            // Values are summed from zero and formatted once at the end. For example, two "Bread"
            // lines with converted values 2.00 and 3.00 give a single row of Bread, the reporting
            // currency and 5.00.
            return listOf(listOf("name", "reporting_currency", "amount")) + grouped.map { (name, values) ->
                listOf(name, currency, money(values.fold(BigDecimal.ZERO) { total, value -> total.add(value) }))
            }
        }
        // A branch can serve several titles, and some branches such as the stock listings branch
        // again on `report` inside.
        return when (report) {
            "Audit log" -> listOf(listOf("date", "actor", "action", "reason")) +
                book.audit.filter { it.time >= from }.map { entry ->
                    listOf(date(entry.time), entry.actor, entry.action, entry.reason)
                }
            "Sales by staff" -> {
                // This uses each sale's whole total rather than its lines. Each total is converted
                // before summing, so one staff member's USD and ZiG sales end up in one
                // reporting-currency amount.
                val grouped = sales.groupBy { it.staff }.mapValues { entries ->
                    entries.value.fold(BigDecimal.ZERO) { total, sale ->
                        total.add(convert(money(sale.total()), sale.currency, currency, sale.rate))
                    }
                }
                // The header matches byName's, so staff rows have the same three columns as the
                // per-name sales reports.
                listOf(listOf("name", "reporting_currency", "amount")) + grouped.map { (name, amount) ->
                    listOf(name, currency, money(amount))
                }
            }
            "Payment methods" -> listOf(listOf("name", "reporting_currency", "amount")) +
                sales.flatMap { sale -> sale.payments.map { it.method to convert(it.amount, sale.currency, currency, sale.rate) } }
                    .groupBy({ it.first }, { it.second })
                    .map { (name, values) -> listOf(name, currency, money(values.fold(BigDecimal.ZERO) { total, value -> total.add(value) })) }
            "Daily sales" -> listOf(listOf("sale", "date", "currency", "total", "paid_at_checkout", "outstanding", "staff")) +
                sales.map { sale -> listOf(sale.number, date(sale.time), sale.currency, money(sale.total()), money(sale.paid()), money(Ledger.outstanding(book, sale)), sale.staff) }
            "Overdue debts" -> listOf(listOf("customer", "sale", "due", "currency", "outstanding")) +
                book.sales.filter { it.status == "Completed" && (it.due ?: Long.MAX_VALUE) < System.currentTimeMillis() && Ledger.outstanding(book, it) > BigDecimal.ZERO }
                    .map { sale -> listOf(book.customers.firstOrNull { it.id == sale.customerId }?.name.orEmpty(), sale.number, date(sale.due!!), sale.currency, money(Ledger.outstanding(book, sale))) }
            "Debt report", "Exchange-rate exposure" -> listOf(listOf("customer", "currency", "balance")) +
                book.customers.flatMap { customer -> listOf("USD", "ZiG").map { itemCurrency ->
                    listOf(customer.name, itemCurrency, money(book.debts.filter { it.customerId == customer.id && it.currency == itemCurrency }.fold(BigDecimal.ZERO) { total, debt -> total.add(dec(debt.amount)) }))
                } }
            "Stock movement history" -> listOf(listOf("date", "product", "quantity_change", "reason")) +
                book.movements.filter { it.time >= from }.map { move -> listOf(date(move.time), book.products.firstOrNull { it.id == move.productId }?.name.orEmpty(), move.delta, move.reason) }
            "Stock counts" -> listOf(listOf("date", "reference", "product", "expected", "counted", "difference", "currency", "difference_value", "staff")) +
                book.business!!.stockCounts.filter { it.time >= from }.sortedByDescending { it.time }.flatMap { count -> count.lines.map { line ->
                    val difference = dec(line.counted).subtract(dec(line.expected))
                    // A count line with expected 10, counted 8 and unitCost 1.50 gives a
                    // difference of -2 and a difference_value of -3.00. That value stays in the
                    // line's own currency and is not converted. A missing user leaves the staff
                    // column empty.
                    listOf(date(count.time), count.reference, line.name, line.expected, line.counted, StockControl.quantity(difference), line.currency, money(difference.multiply(dec(line.unitCost))), book.users.firstOrNull { it.id == count.actorId }?.name.orEmpty())
                } }
            "Stock adjustments & losses" -> listOf(listOf("date", "product", "reason_group", "quantity_change", "currency", "unit_cost", "value", "note")) +
                book.movements.filter { it.time >= from && it.category.isNotBlank() }
                    .sortedByDescending { it.time }
                    .map { move ->
                        val product = book.products.firstOrNull { it.id == move.productId }
                        // Only movements with a non-blank category reach this point. The value
                        // column is left empty when StockControl.value returns null, while
                        // unit_cost is written as stored.
                        listOf(
                            date(move.time), product?.name.orEmpty(), move.category, move.delta,
                            move.currency, move.unitCost, StockControl.value(move)?.toPlainString().orEmpty(),
                            move.reason
                        )
                    }
            "Expenses" -> listOf(listOf("date", "category", "payee", "currency", "amount", "operating_expense")) +
                book.expenses.filter { it.time >= from }.map { expense ->
                    listOf(date(expense.time), expense.category, expense.payee, expense.currency,
                    expense.amount, (!expense.category.equals("Stock purchases", true)).toString())
                }
            "Purchases" -> listOf(listOf("date", "supplier", "reference", "currency", "received_total", "staff")) +
                book.business!!.purchases.filter { it.time >= from }.map { purchase ->
                    listOf(
                        date(purchase.time), book.business!!.suppliers.firstOrNull { it.id == purchase.supplierId }?.name.orEmpty(),
                        purchase.reference, purchase.currency, money(purchase.total()),
                        book.users.firstOrNull { it.id == purchase.actorId }?.name.orEmpty()
                    )
                }
            "Supplier balances" -> listOf(listOf("supplier", "invoice", "currency", "received_total", "unpaid", "due")) +
                book.business!!.purchases.map { purchase ->
                    listOf(
                        book.business!!.suppliers.firstOrNull { it.id == purchase.supplierId }?.name.orEmpty(),
                        purchase.reference,
                        purchase.currency,
                        money(purchase.total()),
                        money(Purchasing.balance(book, purchase.id)),
                        purchase.due
                    )
                }
            "Cash reconciliation" -> listOf(
                listOf("date", "currency", "opening", "expected", "counted", "difference", "reason")
            ) + book.business!!.cashCounts.filter { it.time >= from }.map { count ->
                    listOf(date(count.time), count.currency, count.opening, count.expected, count.counted, count.difference, count.reason)
                }
            "Inventory valuation" -> listOf(listOf("product", "quantity", "reporting_currency", "stock_value")) +
                book.products.map { product ->
                    val value = dec(product.quantity).multiply(dec(product.cost))
                    // Stock value is quantity times cost, so quantity 4 at cost 2.50 gives 10.00.
                    // It is rounded, converted from the product's currency using the business-wide
                    // rate rather than any sale rate, then rounded again.
                    listOf(product.name, product.quantity, currency, money(convert(money(value), product.currency, currency, book.business!!.rate)))
                }
            "Low stock", "Stock report", "Slow-moving products" -> listOf(
                listOf("product", "sku", "quantity", "unit", "currency", "unit_cost", "unit_price", "reorder_quantity")
            ) + book.products.filter { product ->
                when (report) {
                    "Low stock" -> product.active && dec(product.quantity) <= dec(product.threshold)
                    "Slow-moving products" -> sales.none { sale -> sale.lines.any { it.productId == product.id } }
                    else -> true
                }
            }.map { product -> listOf(product.name, product.sku, product.quantity, product.unit, product.currency, product.cost, product.price, product.reorder) }
            else -> byName { line ->
                if (report == "Sales by category") line.category else line.name
            }
        }
    }

    /**
     * Rows are joined with CRLF and cells with commas, and every cell passes through
     * Documents.csvCell. No line break follows the last row.
     */
    fun create(
        book: Book, report: String, currency: String, from: Long
    ): String = rows(book, report, currency, from).joinToString("\r\n") { row ->
        row.joinToString(",") { Documents.csvCell(it) }
    }
}
