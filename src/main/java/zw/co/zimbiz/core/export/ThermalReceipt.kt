package zw.co.zimbiz.core.export

import java.math.BigDecimal
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

/**
 * Renders documents as an immutable, monospaced layout of [PrintLine]s: the
 * wording of the document, how a line of text arranges itself across a fixed
 * number of columns, and how a string is reduced to the ASCII the printer can
 * actually print.
 */
object ThermalReceipt {

    /** Characters across an 80mm roll. */
    const val COLUMNS_80 = 48

    /** Characters across a 58mm roll. */
    const val COLUMNS_58 = 32

    /**
     * Any width under 80mm, including zero or an unknown size, falls back to the narrower
     * 32-column layout.
     */
    fun columns(paperMm: Int): Int = if (paperMm >= 80) COLUMNS_80 else COLUMNS_58

    /** A sale laid out as a thermal paper receipt. */
    fun sale(
        book: Book,
        sale: Sale,
        width: Int,
        copy: Boolean = false,
        printedAt: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<PrintLine> {
        val business = requireNotNull(book.business)
        val currency = sale.currency
        // Only completed or voided sales list payments and change. Any other status is printed as
        // the title, for example "QUOTE 12", and never shows payments.
        val settled = sale.status == "Completed" || sale.status == "Voided"
        val out = mutableListOf<PrintLine>()
        out += header(business, width)
        out += PrintLine("")
        out += PrintLine(
            text = when {
                sale.status == "Voided" -> "VOIDED RECEIPT"
                settled -> "RECEIPT"
                else -> sale.status.uppercase(Locale.ENGLISH)
            } + " ${sale.number}",
            align = Align.CENTER,
            bold = true,
        )
        if (copy) {
            wrap("COPY - reprinted ${stamp(printedAt, zone)}", width)
                .forEach { out += PrintLine(it, Align.CENTER) }
        }
        out += pair("Date", stamp(sale.time, zone), width)
        out += pair("Served by", sale.staff, width)
        val customer = book.customers.firstOrNull { it.id == sale.customerId }
        customer?.let { out += pair("Customer", it.name, width) }
        out += rule(width)
        sale.lines.forEach { line ->
            wrap(line.name, width).forEach { out += PrintLine(it) }
            // This is the gross line amount before discount. The discount gets its own line under
            // it, so the two together give the line total.
            val amount = dec(line.quantity).multiply(dec(line.price))
            out += pair("  ${quantity(line.quantity)} x ${line.price}", money(amount), width)
            if (dec(line.discount).signum() > 0) {
                out += pair("  Discount", "-" + money(dec(line.discount)), width)
            }
        }
        out += rule(width)
        if (dec(sale.tax).signum() != 0) {
            // The subtotal is shown only when tax is non-zero. Without tax it would just repeat
            // the TOTAL.
            val subtotal = sale.lines.fold(BigDecimal.ZERO) { acc, line -> acc + line.total() }
            out += pair("Subtotal", "$currency ${money(subtotal)}", width)
            out += pair("Tax", "$currency ${money(dec(sale.tax))}", width)
        }
        out += pair("TOTAL", "$currency ${money(sale.total())}", width, bold = true, tall = true)
        if (settled) {
            sale.payments.forEach { payment ->
                out += pair(payment.method, "$currency ${money(dec(payment.amount))}", width)
            }
            // A settled sale with no payments still prints a zero paid line, so it cannot be read
            // as a receipt missing its payments.
            if (sale.payments.isEmpty()) out += pair("Paid", "$currency 0.00", width)
            if (sale.tendered.isNotBlank()) {
                out += pair("Cash received", "$currency ${sale.tendered}", width)
                out += pair("Change", "$currency ${money(sale.change())}", width, bold = true)
            }
            // This is only shown when something is still owed. A zero or negative outstanding
            // amount prints nothing.
            val due = Ledger.outstanding(book, sale)
            if (due.signum() > 0) {
                out += pair("Balance due", "$currency ${money(due)}", width, bold = true)
                sale.due?.let { out += pair("Due by", day(it, zone), width) }
            }
        }
        if (sale.rate.isNotBlank() && business.dual) {
            out += PrintLine("Rate: 1 USD = ${sale.rate} ZiG", Align.CENTER)
        }
        if (sale.notes.isNotBlank()) {
            out += PrintLine("")
            // Notes are split on their own line breaks first. Otherwise clean would turn each
            // newline into a space and run the paragraphs together.
            sale.notes.lines().forEach { line ->
                wrap(line, width).forEach { out += PrintLine(it) }
            }
        }
        val brand = business.brand
        // Payment instructions appear on unsettled documents, and on settled sales that still
        // carry a balance.
        if ((settled && Ledger.outstanding(book, sale).signum() > 0 || !settled) &&
            brand.paymentDetails.isNotBlank()
        ) {
            out += PrintLine("")
            out += PrintLine("How to pay", bold = true)
            Brand.paragraphs(brand.paymentDetails).forEach { paragraph ->
                wrap(paragraph, width).forEach { out += PrintLine(it) }
            }
        }
        if (!settled && brand.documentTerms.isNotBlank()) {
            out += PrintLine("")
            Brand.paragraphs(brand.documentTerms).forEach { paragraph ->
                wrap(paragraph, width).forEach { out += PrintLine(it) }
            }
        }
        out += PrintLine("")
        out += PrintLine("Not a fiscal tax invoice", Align.CENTER)
        // An empty footer falls back to a fixed thank-you line.
        val footer = Brand.paragraphs(brand.receiptFooter)
        if (footer.isEmpty()) {
            out += PrintLine("Thank you!", Align.CENTER, bold = true)
        } else {
            footer.forEach { paragraph ->
                wrap(paragraph, width).forEach { out += PrintLine(it, Align.CENTER) }
            }
        }
        return out
    }

    /** The block every receipt opens with: name, tagline and contact details. */
    fun header(business: Business, width: Int): List<PrintLine> = buildList {
        wrap(business.name, width).forEach { add(PrintLine(it, Align.CENTER, bold = true, tall = true)) }
        if (business.brand.tagline.isNotBlank()) {
            wrap(business.brand.tagline, width).forEach { add(PrintLine(it, Align.CENTER)) }
        }
        Brand.details(business, " | ").forEach { detail ->
            wrap(detail, width).forEach { add(PrintLine(it, Align.CENTER)) }
        }
    }

    /**
     * A test page: one line for every way of printing text, so a cashier can
     * see at a glance whether the paper works, whether the width is right and
     * whether bold or tall text comes out as expected.
     */
    fun testPage(
        businessName: String,
        printerName: String,
        width: Int,
        printedAt: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<PrintLine> = buildList {
        wrap(businessName, width).forEach { add(PrintLine(it, Align.CENTER, bold = true, tall = true)) }
        add(PrintLine("Printer test", Align.CENTER, bold = true))
        add(PrintLine(stamp(printedAt, zone), Align.CENTER))
        add(rule(width))
        add(PrintLine("Left aligned"))
        add(PrintLine("Centred", Align.CENTER))
        add(PrintLine("Right aligned", Align.RIGHT))
        add(PrintLine("Bold text", bold = true))
        add(PrintLine("Tall text", tall = true))
        pair("Two columns", "USD 12.50", width).forEach { add(it) }
        // A ruler the user can read off cell by cell: if it is cut at an edge,
        // the paper is narrower than the characters per line set above.
        val ruler = buildString {
            // With width 32 this appends four blocks (40 characters) and is then cut back to 32.
            while (length < width) append("1234567890")
        }
        add(PrintLine(ruler.take(width)))
        add(rule(width))
        wrap(
            "If every line above fits on one line, the paper width ($width " +
                "characters) is right for $printerName.",
            width,
        ).forEach { add(PrintLine(it)) }
    }

    /** The text of [lines] exactly as it would be printed, for a plain preview. */
    fun plain(lines: List<PrintLine>, width: Int): String = lines.joinToString("\n") { line ->
        val text = clean(line.text)
        when (line.align) {
            Align.LEFT -> text
            // For width 32 and a 10-character text, this pads with 11 spaces. Text wider than the
            // paper gets no padding instead of a negative count.
            Align.CENTER -> " ".repeat(((width - text.length) / 2).coerceAtLeast(0)) + text
            // padStart never shortens, so text wider than the paper is printed as it stands.
            Align.RIGHT -> text.padStart(width)
        }
    }

    /**
     * [left] and [right] on one line, the right side anchored to the right
     * edge. Anything that will not fit on one line is wrapped instead.
     */
    fun pair(left: String, right: String, width: Int, bold: Boolean = false, tall: Boolean = false): List<PrintLine> {
        val label = clean(left)
        val value = clean(right)
        // The value is cut to the width of the paper; the label must fit
        // beside it with at least one space in between.
        val room = width - value.take(width).length
        if (label.length + 1 <= room) {
            val gap = width - label.length - value.length
            return listOf(PrintLine(label + " ".repeat(gap) + value, bold = bold, tall = tall))
        }
        // Too long to sit beside its value, so wrap the label and keep the
        // value under it, still hard against the right edge.
        val lines = wrap(label, width).map { PrintLine(it, bold = bold, tall = tall) }
        // The value is cut to the paper width here, so a very long value loses its tail.
        val under = value.take(width).padStart(width)
        return lines + PrintLine(under, bold = bold, tall = tall)
    }

    /**
     * Greedy word-wrap to [width] columns. Words longer than the line are
     * broken, never truncated: the printer will cut what it is not given.
     */
    fun wrap(text: String, width: Int): List<String> {
        // clean has already turned tabs and newlines into spaces, so splitting on a single space
        // finds every word. Runs of spaces produce empty pieces, which are dropped.
        val words = clean(text).split(' ').filter { it.isNotEmpty() }
        // Blank text still yields one empty line, so callers always get at least one line to
        // print.
        if (words.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        words.forEach { raw ->
            var word = raw
            // A word that will not fit on any line is broken up, never
            // truncated: the printer cuts what it is not given, and half an
            // account number is of no use to anyone.
            while (word.length > width) {
                // The partly filled line is flushed first, so the pieces of a long word each start
                // on a fresh line.
                if (current.isNotEmpty()) {
                    lines += current.toString()
                    current = StringBuilder()
                }
                lines += word.take(width)
                word = word.drop(width)
            }
            // Example: a 64-character word at width 32 becomes two full lines and leaves nothing
            // to place.
            if (word.isEmpty()) return@forEach // the raw word was a whole number of lines long
            when {
                current.isEmpty() -> current.append(word)
                // The 1 counts the space that joins the word to the current line.
                current.length + 1 + word.length <= width ->
                    current.append(' ').append(word)
                else -> {
                    lines += current.toString()
                    current = StringBuilder(word)
                }
            }
        }
        if (current.isNotEmpty()) lines += current.toString()
        return lines
    }

    /**
     * Reduces [text] to printable ASCII. Accents fall back to their base
     * letter, symbols to their nearest plain equivalent, whitespace to a
     * space and anything else to a question mark.
     */
    fun clean(text: String): String = buildString {
        // The replacements are applied before normalising. Symbols like the euro sign do not
        // decompose, and would otherwise end up as "?".
        text.forEach { character ->
            append(replacements[character] ?: if (character.isWhitespace()) " " else character)
        }
    }.let {
        // Decompose accents so "Château" prints as "Chateau" rather than "Ch?teau".
        Normalizer.normalize(it, Normalizer.Form.NFD)
            .replace(marks, "")
            .map { char -> if (char in ' '..'~') char else '?' }
            .joinToString("")
    }

    /**
     * Combining marks, which NFD splits off accented letters.
     */
    private val marks = Regex("\\p{Mn}+")

    /** Symbols the printer cannot draw, and what they are read as. */
    private val replacements = mapOf(
        '•' to "*",
        '—' to "-", '–' to "-", '−' to "-",
        '×' to "x",
        '‘' to "'", '’' to "'",
        '“' to "\"", '”' to "\"",
        '…' to "...",
        '€' to "EUR", '£' to "GBP",
        '✓' to "OK", '→' to "->",
    )

    fun rule(width: Int): PrintLine = PrintLine("-".repeat(width))

    /**
     * Example: "2.000" prints as "2" and "1.50" prints as "1.5".
     */
    private fun quantity(value: String): String =
        dec(value).stripTrailingZeros().toPlainString()

    /**
     * The English locale keeps month names in ASCII whatever the device language.
     */
    private fun stamp(time: Long, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.ENGLISH)
            .withZone(zone).format(Instant.ofEpochMilli(time))

    private fun day(time: Long, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)
            .withZone(zone).format(Instant.ofEpochMilli(time))
}
