package zw.co.zimbiz.core.export

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

/**
 * Plain-text messages for customers, using WhatsApp's light formatting.
 *
 * Balances come from [Ledger], per currency.
 */
object CustomerMessages {

    /**
     * Only these currencies appear in balances and reminders; amounts in any other currency are
     * ignored.
     */
    private val currencies = listOf("USD", "ZiG")

    /**
     * Normalises a stored phone number into international digits form: country code first,
     * no plus and no leading zero. Returns null when nothing plausible remains.
     */
    fun whatsappNumber(phone: String, countryCode: String = "263"): String? {
        val trimmed = phone.trim()
        val digits = trimmed.filter(Char::isDigit)
        val full = when {
            // A leading "+" or "00" means the country code is already present, so the digits are
            // kept as written apart from dropping the "00" prefix.
            trimmed.startsWith("+") -> digits
            trimmed.startsWith("00") -> digits.drop(2)
            // Checked on the digits rather than the raw text, so a leading zero after spaces or
            // brackets is still swapped for the country code.
            digits.startsWith("0") -> countryCode + digits.drop(1)
            digits.length == 9 -> countryCode + digits  // local mobile without its trunk 0
            else -> digits
        }
        // Keeps 10 to 15 digits, the E.164 length range, and rejects an all-zero result. For
        // example "0771 234 567" becomes "263771234567" (12 digits), while "12345" yields null.
        return full.takeIf { it.length in 10..15 && it.any { c -> c != '0' } }
    }

    /** The sale's 32-column thermal receipt as a WhatsApp monospace block. */
    fun receipt(book: Book, sale: Sale, zone: ZoneId = ZoneId.systemDefault()): String {
        // Both calls use width 32 so the text lines up inside the WhatsApp monospace block.
        val body = ThermalReceipt.plain(ThermalReceipt.sale(book, sale, width = 32, zone = zone), width = 32)
        return "```\n$body\n```"
    }

    /** A statement of account: everything still owed, the open sales, recent payments, and how to pay. */
    fun statement(
        book: Book,
        customer: Customer,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val business = requireNotNull(book.business)
        val balances = balances(book, customer)
        val open = openSales(book, customer)
        // The customer's recent payments are their negative debts that are not voids, newest first.
        val payments = book.debts.filter {
            // Payments are stored as negative debt amounts; entries whose reason starts with
            // "Void" reverse earlier entries and are excluded. takeLast relies on book.debts being
            // in time order, oldest first.
            it.customerId == customer.id && dec(it.amount).signum() < 0 && !it.reason.startsWith("Void")
        }.takeLast(5).reversed()

        val sb = StringBuilder()
        sb.appendLine("*${business.name}* - statement for ${customer.name}")
        sb.appendLine(day(now, zone))
        sb.appendLine()
        sb.append("Balance owed: ")
        sb.appendLine(if (balances.isEmpty()) "nothing - thank you!" else format(balances))

        if (open.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Unpaid sales:")
            open.forEach { s ->
                sb.append("- ${s.number}, ${day(s.time, zone)}: ${s.currency} ${money(Ledger.outstanding(book, s))}")
                // A due date equal to now is not yet overdue.
                s.due?.let { due -> sb.append(" (due ${day(due, zone)}${if (due < now) ", overdue" else ""})") }
                sb.appendLine()
            }
        }
        if (payments.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Recent payments:")
            payments.forEach { d ->
                sb.appendLine("- ${day(d.time, zone)}: ${d.currency} ${money(-dec(d.amount))}")
            }
        }
        // Payment details are only shown when something is owed.
        if (balances.isNotEmpty()) sb.append(howToPay(business))
        sb.appendLine()
        sb.append(contactLine(business))
        return sb.toString()
    }

    /**
     * A payment reminder: the whole balance owed, plus how much of it is overdue and since when,
     * if any of it is.
     */
    fun reminder(
        book: Book,
        customer: Customer,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val business = requireNotNull(book.business)
        val balances = balances(book, customer)
        // A reminder needs something owed; callers must check balances first or catch the
        // IllegalArgumentException.
        require(balances.isNotEmpty()) { "${customer.name} has no outstanding balance." }

        // A sale without a due date is treated as due at Long.MAX_VALUE, so it is never overdue.
        val overdue = openSales(book, customer).filter { (it.due ?: Long.MAX_VALUE) < now }
        val overdueBalances = currencies.mapNotNull { c ->
            val total = overdue.filter { it.currency == c }.fold(BigDecimal.ZERO) { acc, s -> acc + Ledger.outstanding(book, s) }
            if (total.signum() > 0) c to total else null
        }

        val sb = StringBuilder()
        sb.appendLine("Hello ${customer.name}, this is ${business.name}.")
        sb.appendLine()
        sb.append("A friendly reminder that your account shows ${format(balances)} outstanding.")
        if (overdueBalances.isNotEmpty()) {
            // Safe to force-unwrap: a sale is only in overdue when its due date is non-null and
            // before now, and overdue is non-empty whenever overdueBalances is.
            val earliest = overdue.minOf { it.due!! }
            sb.append(" ${format(overdueBalances)} of this was due by ${day(earliest, zone)}.")
        }
        sb.appendLine()
        sb.append(howToPay(business))
        sb.appendLine()
        sb.appendLine("Please let us know when you can pay, or tell us if anything looks wrong.")
        sb.append(contactLine(business))
        return sb.toString()
    }

    fun balances(book: Book, customer: Customer): List<Pair<String, BigDecimal>> =
        currencies.mapNotNull { currency ->
            val owed = Ledger.balance(book, customer.id, currency)
            // Zero and credit balances (negative) are dropped, so an empty list means nothing is
            // owed in either currency.
            if (owed.signum() > 0) currency to owed else null
        }

    /** A customer's unpaid completed sales, earliest due date (or sale time when there is none) first. */
    private fun openSales(book: Book, customer: Customer): List<Sale> =
        book.sales
            .filter { it.customerId == customer.id && it.status == "Completed" && Ledger.outstanding(book, it).signum() > 0 }
            .sortedBy { it.due ?: it.time }

    private fun format(balances: List<Pair<String, BigDecimal>>): String =
        balances.joinToString(" and ") { (currency, amount) -> "$currency ${money(amount)}" }

    /** The business's payment details as a "How to pay" section, or empty when there are none. */
    private fun howToPay(business: Business): String {
        val details = Brand.paragraphs(business.brand.paymentDetails)
        if (details.isEmpty()) return ""
        return buildString {
            appendLine()
            appendLine("How to pay:")
            appendLine(details.joinToString("\n"))
        }
    }

    private fun contactLine(business: Business): String =
        if (business.phone.isBlank()) "Thank you." else "You can reach us on ${business.phone}. Thank you."

    private fun day(time: Long, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH).withZone(zone).format(Instant.ofEpochMilli(time))
}
