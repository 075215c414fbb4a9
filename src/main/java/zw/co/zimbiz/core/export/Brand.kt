package zw.co.zimbiz.core.export

import kotlin.math.pow
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Branding
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Line
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.money

/**
 * Turns a business's document identity into wording and colours for printed
 * documents. Colours are handled as plain ARGB ints.
 */
object Brand {

    /**
     * Preset accent colours offered in Brand details. Every one passes the contrast
     * gate, so choosing from this list is always accepted.
     */
    val palette: List<Pair<String, String>> = listOf(
        "Deep teal" to "#0B3A43",
        "Green" to "#005E4C",
        "Teal" to "#00606E",
        "Navy" to "#1F3A68",
        "Royal blue" to "#2A4BB0",
        "Purple" to "#5B2C83",
        "Maroon" to "#7A1F2B",
        "Red" to "#B3261E",
        "Brown" to "#6D4C1F",
        "Charcoal" to "#2E2E2E",
    )

    const val DEFAULT_ACCENT = "#0B3A43"

    private val hex = Regex("#[0-9A-Fa-f]{6}")

    /** Readable body text needs a (relative luminance) contrast ratio of at least 4.5. */
    private const val MIN_CONTRAST = 4.5

    // --- validation ---------------------------------------------------------

    /**
     * Validate the free-text legal fields before they are saved. These read line by
     * line on a wide printed page, so keep to what fits and what machines can read.
     * Throws [IllegalArgumentException] with a plain-language message on the first problem.
     */
    fun validate(brand: Branding) {
        // Each check stops at the first failure, giving one message per call as the doc promises.
        fun line(label: String, value: String, max: Int, maxLines: Int = 1) {
            require(value.length <= max) {
                "$label is too long: keep it under $max characters."
            }
            // lines() splits on \n, \r\n and \r, so a value with a trailing break counts one extra
            // empty line.
            require(value.lines().size <= maxLines) {
                if (maxLines == 1) "$label must be a single line." else "$label can have at most $maxLines lines."
            }
            // Line breaks are allowed; any other control character is rejected.
            require(value.all { !it.isISOControl() || it == '\n' || it == '\r' }) {
                "$label contains characters that cannot be printed."
            }
        }

        line("Tagline", brand.tagline, 80)
        line("Address", brand.address, 200, maxLines = 4)
        line("Email", brand.email, 80)
        line("Website", brand.website, 80)
        line("Tax number (TIN)", brand.taxNumber, 30)
        line("VAT number", brand.vatNumber, 30)
        line("Registration number", brand.registration, 40)
        line("Receipt footer", brand.receiptFooter, 300, maxLines = 6)
        line("Invoice and quotation terms", brand.documentTerms, 800, maxLines = 12)
        line("Payment details", brand.paymentDetails, 300, maxLines = 6)

        // Checked after the length and control-character checks so those messages come first; the
        // email is trimmed here because normalise may not have run yet.
        require(brand.email.isBlank() || brand.email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            "Enter the email as name@example.com, or leave it blank."
        }
        // matches requires the whole string to be #RRGGBB, so lowercase digits pass but
        // surrounding spaces do not.
        require(hex.matches(brand.accent)) { "Choose a colour from the list, or enter it as #RRGGBB." }
        // The gate uses the same ratio the palette is held to, so a typed colour must be at least
        // as dark as a list choice would need to be.
        require(contrastWithWhite(rgb(brand.accent)) >= MIN_CONTRAST) {
            "That colour is too light to read on white paper. Choose a darker shade."
        }
    }

    /**
     * Trim trailing spaces on each line (so a stray space does not throw the layout)
     * while preserving blank lines a user used to separate a passage.
     */
    private fun normaliseBlock(text: String): String =
        text.lines().joinToString("\n") { it.trimEnd() }.trim('\n', ' ')

    /**
     * Tidy the values before they are saved: trim the single-line fields, and keep the
     * free-text blocks readable without flattening the deliberate line breaks on them.
     */
    fun normalise(brand: Branding): Branding = brand.copy(
        tagline = brand.tagline.trim(),
        address = normaliseBlock(brand.address),
        email = brand.email.trim(),
        website = brand.website.trim(),
        taxNumber = brand.taxNumber.trim(),
        vatNumber = brand.vatNumber.trim(),
        registration = brand.registration.trim(),
        receiptFooter = normaliseBlock(brand.receiptFooter),
        documentTerms = normaliseBlock(brand.documentTerms),
        paymentDetails = normaliseBlock(brand.paymentDetails),
        accent = brand.accent.trim().uppercase(),
    )

    // --- wording -------------------------------------------------------------

    /**
     * The contact lines a document prints under the business name.
     *
     * The street address as its own lines, then one line joining phone and email,
     * then the website, then one line joining the TIN, VAT and registration numbers.
     * Empty fields drop out cleanly.
     */
    fun details(business: Business, separator: String = " • "): List<String> {
        val brand = business.brand
        val contact = listOf(business.phone, brand.email)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Each register keeps its label only when its value is non-blank, so "TIN 123 • Reg 45"
        // leaves out VAT entirely.
        val registers = listOf("TIN" to brand.taxNumber, "VAT" to brand.vatNumber, "Reg" to brand.registration)
            .filter { it.second.isNotBlank() }
            .map { "${it.first} ${it.second.trim()}" }

        return buildList {
            // Address lines are trimmed one by one and blank lines dropped, unlike normaliseBlock,
            // which keeps internal blank lines.
            addAll(brand.address.lines().map { it.trim() }.filter { it.isNotEmpty() })
            // Phone and email share one line; if both are empty the line is skipped instead of
            // printing an empty entry.
            contact.joinToString(separator).takeIf { it.isNotEmpty() }?.let(::add)
            brand.website.trim().takeIf { it.isNotEmpty() }?.let(::add)
            registers.joinToString(separator).takeIf { it.isNotEmpty() }?.let(::add)
        }
    }

    /**
     * Render a multi-line block as one paragraph per line, dropping the blank lines.
     */
    fun paragraphs(text: String): List<String> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    // --- colour --------------------------------------------------------------

    /** Opaque ARGB int ([android.graphics.Color] compatible) from a `#RRGGBB` string. */
    fun rgb(color: String): Int {
        // A malformed string falls back to the default accent instead of throwing, so printing
        // never fails on a bad saved colour.
        val safe = if (hex.matches(color)) color else DEFAULT_ACCENT
        // Forcing the alpha byte to 0xFF keeps every result opaque; toLong first because six hex
        // digits can exceed Int's signed range before the OR.
        return 0xFF000000.toInt() or safe.drop(1).toLong(16).toInt()
    }

    /**
     * Blend an accent toward white to make a soft wash for shaded bands in print.
     * [amount] is how much of the accent remains (0 gives pure white, 1 keeps the
     * accent unchanged).
     */
    fun tint(color: Int, amount: Double): Int {
        // The shift selects red (16), green (8) or blue (0); the result is shifted back into place
        // so the three can be ORed together.
        fun f(shift: Int): Int {
            val ch = (color shr shift) and 0xFF
            // Each channel moves toward 255 by the accent's distance from white times amount; e.g.
            // channel 0x0B with amount 0.2 gives 255 - 244 * 0.2 = 206.
            return (255.0 - (255 - ch) * amount).toInt().coerceIn(0, 255) shl shift
        }
        return 0xFF000000.toInt() or f(16) or f(8) or f(0)
    }

    /** Contrast ratio of a colour against white, for readable body text. */
    fun contrastWithWhite(color: Int): Double {
        fun channel(shift: Int): Double {
            val c = ((color shr shift) and 0xFF) / 255.0
            // Channels at or below 0.03928 are linear (divide by 12.92), brighter ones follow the
            // 2.4 power curve, converting sRGB to linear light before weighting.
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        val luminance = 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
        // White has luminance 1.0, so the ratio is (1 + 0.05) / (L + 0.05); black gives 21 and
        // white gives 1.
        return 1.05 / (luminance + 0.05)
    }

    /**
     * The heading for a printed document kind: "INVOICE" for any kind mentioning an
     * invoice, otherwise the kind in capitals.
     */
    fun title(kind: String): String =
        if (kind.contains("invoice", ignoreCase = true)) "INVOICE" else kind.uppercase()

    // --- sample ---------------------------------------------------------------

    private const val DAY = 86_400_000L

    /**
     * A small sample sale plus its ledger line, for showing the user their branding
     * without the document ever being saved. Marked as a sample so it can never read
     * as a live bill.
     */
    fun sample(business: Business, now: Long = System.currentTimeMillis()): Pair<Book, Sale> {
        val customer = Customer(id = "sample-customer", name = "Sample Customer", phone = "077 000 0000")
        val lines = listOf(
            Line("sample-1", "Cooking oil 2 L", "Groceries", "2", "3.20", "4.50"),
            Line("sample-2", "Maize meal 10 kg", "Groceries", "1", "5.00", "7.50", "0.50"),
            Line("sample-3", "Bath soap", "Toiletries", "3", "0.60", "1.00"),
        )
        // The number, note and fixed ids mark this as a sample; due is seven days after now.
        val sale = Sale(
            id = "sample",
            number = "S-0001",
            time = now,
            lines = lines,
            currency = "USD",
            rate = "",
            payments = listOf(Payment(method = "Cash", amount = "10.00")),
            customerId = customer.id,
            staff = business.owner,
            notes = "Sample only - not a real sale.",
            due = now + 7 * DAY,
        )
        // The debt is added with copy after the book is built, so the ledger balance comes from
        // the same sale the preview shows.
        val book = Book(business = business, customers = listOf(customer), sales = listOf(sale)).copy(
            debts = listOf(Debt(customerId = customer.id, amount = money(sale.balance()),
                currency = "USD", rate = "", reason = "Sale ${sale.number}",
                saleId = sale.id, due = sale.due)),
        )
        return book to sale
    }
}
