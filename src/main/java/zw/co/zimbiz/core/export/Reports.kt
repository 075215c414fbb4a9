/*
 * Reports turns a Book into plain-text report lines, with amounts converted into a caller-chosen
 * reporting currency. total adds up completed sales, line profits and expenses inside a time
 * window and returns labelled amounts. lines chooses a report body by its title and wraps it in a
 * fixed header and footer. Its fallback body reuses total through totalLines, and two stock
 * reports reuse ReportCsv rows without their first row. sale renders a single transaction as
 * document lines, and both lines and sale fail fast when book.business is null.
 */
package zw.co.zimbiz.core.export

import java.math.BigDecimal
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

object Reports {
    /**
     * Folds the chosen per-sale amount into one total. Each value goes through money first and is
     * then converted from the sale's own currency with the rate stored on that sale, so
     * mixed-currency sales can be added together.
     */
    private fun sum(list: List<Sale>, currency: String, value: (Sale) -> BigDecimal) =
        list.fold(BigDecimal.ZERO) { total, sale ->
            total.add(convert(money(value(sale)), sale.currency, currency, sale.rate))
        }

    fun total(book: Book, currency: String, from: Long = 0, to: Long = Long.MAX_VALUE): List<Pair<String, String>> {
        // Both ends of from..to are inclusive, so with from=100 and to=200 a sale at time 200 is
        // counted. With the defaults, every completed sale with a time of 0 or later is counted.
        val completed = book.sales.filter { it.status == "Completed" && it.time in from..to }
        val sales = sum(completed, currency) { sale -> sale.total() }
        val grossProfit = sum(completed, currency) { sale ->
            sale.lines.fold(BigDecimal.ZERO) { total, line -> total.add(line.profit()) }
        }
        // Stock purchases are excluded from expenses to avoid double-counting;
        // sold inventory cost is already represented in the gross-profit line above.
        val expenses = book.expenses.filter { it.time in from..to && !it.category.equals("Stock purchases", true) }.fold(BigDecimal.ZERO) { total, expense ->
            total.add(convert(expense.amount, expense.currency, currency, expense.rate))
        }
        // Debt has no time filter, which is why its label says "all time". Each entry is converted
        // at the rate recorded on that entry.
        val debt = book.debts.fold(BigDecimal.ZERO) { total, entry ->
            total.add(convert(entry.amount, entry.currency, currency, entry.rate))
        }
        // Net is gross profit minus expenses, not sales minus expenses. For example, a gross
        // profit of 300 and expenses of 120 give 180.
        val estimatedNetIncome = grossProfit.subtract(expenses)
        return listOf(
            "Sales" to money(sales),
            "Gross profit estimate" to money(grossProfit),
            "Expenses" to money(expenses),
            "Net operating estimate" to money(estimatedNetIncome),
            "Outstanding customer debt (all time)" to money(debt)
        )
    }

    /**
     * The report string selects the body, and any title not matched falls through to the totals
     * plus a per-sale listing. The customer argument only narrows the debt and statement reports.
     */
    fun lines(book: Book, report: String, currency: String, from: Long = 0, customer: Customer? = null): List<String> {
        // This throws IllegalStateException before any line is built if the book has no business
        // set.
        val business = checkNotNull(book.business)
        // Only a lower bound applies here, unlike total. Some branches, such as Inventory
        // valuation, Low stock, Audit log and the debt reports, ignore from and read the whole
        // book.
        val completed = book.sales.filter { it.status == "Completed" && it.time >= from }
        val body = when (report) {
            "Sales by staff" -> completed.groupBy { it.staff }.map { (staff, list) ->
                "$staff | $currency ${money(sum(list, currency) { sale -> sale.total() })}"
            }
            "Payment methods" -> completed.flatMap { sale ->
                sale.payments.map { payment -> payment.method to convert(payment.amount, sale.currency, currency, sale.rate) }
            }.groupBy({ it.first }, { it.second }).map { (method, amounts) ->
                "$method | $currency ${money(amounts.fold(BigDecimal.ZERO) { total, value -> total.add(value) })}"
            }
            "Best-selling products", "Sales by category", "Sales by product" -> completed.flatMap { sale ->
                sale.lines.map { line ->
                    val key = if (report == "Sales by category") line.category else line.name
                    // "Sales by category" keys each line by its category, and the other two titles
                    // key by product name. All three are then summed per key and sorted from the
                    // highest converted amount down.
                    key to convert(money(line.total()), sale.currency, currency, sale.rate)
                }
            }
                .groupBy({ it.first }, { it.second }).map { (name, amounts) ->
                    name to amounts.fold(BigDecimal.ZERO) { total, value -> total.add(value) }
                }.sortedByDescending { it.second }.map { "${it.first} | $currency ${money(it.second)}" }
            "Inventory valuation" -> book.products.map {
                // The value is quantity times recorded cost, converted with the business's current
                // rate rather than any rate stored on the product. For example, 4 units at a cost
                // of 2.50 give 10.00 before conversion.
                val costValue = dec(it.quantity).multiply(dec(it.cost))
                "${it.name} | $currency ${money(convert(money(costValue), it.currency, currency, business.rate))}"
            } + listOf("Valuation uses current recorded cost and current exchange rate.")
            "Low stock" -> book.products
                .filter { it.active && dec(it.quantity) <= dec(it.threshold) }
                .map { "${it.name}: ${it.quantity} remaining • reorder ${it.reorder}" }
            "Stock movement history" -> book.movements.reversed().map {
                "${date(it.time)} | ${book.products.find { product -> product.id == it.productId }?.name} | ${it.delta} | ${it.reason}"
            }
            "Stock counts" -> ReportCsv.rows(book, report, currency, from).drop(1).map { it.joinToString(" | ") }
            "Stock adjustments & losses" -> buildList {
                // The section opens with loss totals from StockControl, and each triple is shown
                // as "first | second amount". When there are none, a single placeholder line is
                // added instead.
                add("Losses at recorded cost:")
                addAll(StockControl.lossTotals(book, from).map {
                    "${it.first} | ${it.second} ${money(it.third)}"
                }.ifEmpty { listOf("None recorded in this period") })
                // A blank separator comes next, followed by the ReportCsv rows with their first
                // row dropped.
                add("")
                addAll(ReportCsv.rows(book, report, currency, from).drop(1).map { it.joinToString(" | ") })
            }
            "Slow-moving products" -> book.products.filter { product ->
                completed.none { sale -> sale.lines.any { line -> line.productId == product.id } }
            }.map { "${it.name} | No sales in selected period" }
            "Stock report" -> book.products.map {
                "${it.name} | ${it.quantity} ${it.unit} | ${it.currency} ${it.price} | Low at ${it.threshold}"
            }
            "Debt report", "Customer statement" -> book.customers
                .filter { customer == null || it.id == customer.id }
                .flatMap { account ->
                    listOf("${account.name} • ${account.phone}") + listOf("USD", "ZiG").map { currency ->
                        "$currency balance: ${money(book.debts.filter { it.customerId == account.id && it.currency == currency }.fold(BigDecimal.ZERO) { total, debt -> total.add(dec(debt.amount)) })}"
                    } + book.debts.filter { it.customerId == account.id }
                        .map { "${date(it.time)} | ${it.currency} ${it.amount} | ${it.reason}" }
                }
            "Expenses" -> book.expenses.filter { it.time >= from }.map {
                "${date(it.time)} | ${it.category} | ${it.payee} | ${it.currency} ${it.amount} | $currency ${money(convert(it.amount, it.currency, currency, it.rate))}"
            }
            "Overdue debts" -> book.sales.filter {
                // A sale with no due date is treated as due at Long.MAX_VALUE and never counts as
                // overdue. As a result, only sales with a non-null due date that is already in the
                // past and a positive Ledger outstanding reach the map that reads due.
                it.status == "Completed" && (it.due ?: Long.MAX_VALUE) < System.currentTimeMillis() && Ledger.outstanding(book, it).signum() > 0
            }.map { "${book.customers.find { customer -> customer.id == it.customerId }?.name} | ${it.number} | ${it.currency} ${money(Ledger.outstanding(book, it))} | Due ${date(it.due!!)}" }
            "Exchange-rate exposure" -> listOf("Outstanding balances remain in original currencies.") + listOf("USD", "ZiG").map { currency ->
                "$currency debt: ${money(book.debts.filter { it.currency == currency }.fold(BigDecimal.ZERO) { total, debt -> total.add(dec(debt.amount)) })}"
            }
            "Audit log" -> book.audit.reversed().map { "${date(it.time)} | ${it.actor} | ${it.action} | ${it.reason}" }
            else -> totalLines(book, currency, from) + listOf("") + completed.map {
                "${it.number} | ${date(it.time)} | ${it.currency} ${money(it.total())} | Paid ${money(it.paid())}"
            }
        }
        // Every report starts with five lines: the business name, the title, the generation time,
        // the reporting currency and a blank line. The fixed disclaimer lines come after the body.
        return listOf(business.name, report, "Generated ${date(System.currentTimeMillis())}", "Reporting currency: $currency", "") + body +
            listOf(
                "",
                "Gross profit uses recorded selling prices and cost snapshots.",
                "Net operating estimate subtracts operating expenses. Stock purchases are excluded: sold stock costs are already in gross profit.",
                "Stock purchase records track money spent; update stock separately in Products.",
                "Management estimates; not audited financial statements.",
                "Not a fiscal tax invoice."
            )
    }

    /**
     * Calls total with its default upper bound and formats each pair as "Label: CUR amount".
     */
    private fun totalLines(book: Book, currency: String, from: Long) = total(book, currency, from)
        .map { "${it.first}: $currency ${it.second}" }

    /**
     * kind is the document label placed before the sale number, for example a receipt or quotation
     * title chosen by the caller.
     */
    fun sale(book: Book, sale: Sale, kind: String): List<String> {
        // Completed and voided sales take their unpaid amount from Ledger.outstanding. Any other
        // status, such as a quotation, uses the sale's own balance().
        val debt = if (sale.status == "Completed" || sale.status == "Voided") Ledger.outstanding(book, sale) else sale.balance()
        val business = checkNotNull(book.business)
        // A sale whose customerId matches no stored customer is shown as "Walk-in".
        val customer = book.customers.find { it.id == sale.customerId }?.name ?: "Walk-in"
        // Quotations and pro-forma invoices get their documentState added to the status line. A
        // blank rate prints a single-currency note instead of the USD-to-ZiG line, and a blank
        // tendered value leaves out the cash and change lines.
        return listOf(
            business.name, business.phone, "$kind ${sale.number}", date(sale.time),
            "Customer: $customer",
            "Status: ${sale.status}" +
                if (sale.status in setOf("Quotation", "Pro-forma invoice")) " • ${sale.documentState}" else "",
            ""
        ) + sale.lines.map { "${it.name} | ${it.quantity} x ${it.price} less ${it.discount} = ${money(it.total())}" } +
            listOf("", "Tax ${sale.currency} ${sale.tax}", "Total ${sale.currency} ${money(sale.total())}", "Paid at checkout ${money(sale.paid())}", "Current unpaid amount ${sale.currency} ${money(debt)}",
                if (sale.rate.isBlank()) "No exchange rate recorded for this single-currency transaction" else "1 USD = ${sale.rate} ZiG") +
            sale.payments.map { "${it.method}: ${it.amount}" } +
            (if (sale.tendered.isBlank()) emptyList() else listOf("Cash received ${sale.currency} ${sale.tendered}", "Change ${sale.currency} ${money(sale.change())}")) +
            listOf(sale.notes, "Not a fiscal tax invoice.")
    }
}
