/*
 * Draws a sale as a PDF in the app's cache directory and returns a FileProvider URI for it, laid
 * out as a quotation while the status is neither Completed nor Voided. The local helpers inside
 * create share one Paint, the open page, the page number and a vertical cursor y. Each helper
 * draws at y, moves it down, and calls newPage when the next piece would pass the bottom margin.
 * The steps run in order: first page, item rows, totals, closing notes, then the file is written.
 * The finally block finishes any open page and closes the document and letterhead even when
 * drawing throws.
 */
package zw.co.zimbiz.core.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import kotlin.math.min
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money

object SalePdf {
    /**
     * Page size in PDF points, which is A4.
     */
    private const val PAGE_WIDTH = 595f
    private const val PAGE_HEIGHT = 842f

    /**
     * kind picks the title through Brand.title, and the value "Receipt" also changes some labels
     * and closing blocks. book.business must be non-null or the !! throws.
     */
    fun create(context: Context, book: Book, sale: Sale, kind: String): Uri {
        val business = book.business!!
        val brand = business.brand
        val directory = File(context.cacheDir, "documents").apply { mkdirs() }
        val file = File(directory, "sale-${id()}.pdf")
        val letterhead = PdfLetterhead(context, business)
        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f }
        var page: PdfDocument.Page? = null
        var pageNumber = 0
        var y = 0f
        val left = 40f
        val right = PAGE_WIDTH - 40f
        val bottom = PAGE_HEIGHT - 62f
        // These are six x boundaries for five columns, so column i spans columns[i] to
        // columns[i+1]; Qty spans 264 to 309, leaving 35 points of text after 10 of padding.
        val columns = listOf(left, 264f, 309f, 384f, 449f, right)
        val headings = listOf("Item", "Qty", "Unit price", "Discount", "Amount")
        val completed = sale.status in setOf("Completed", "Voided")
        // Completed or voided sales take their outstanding amount from Ledger, while quotations
        // use the sale's own balance().
        val balance = if (completed) Ledger.outstanding(book, sale) else sale.balance()
        val quote = !completed
        val customer = book.customers.firstOrNull { it.id == sale.customerId }

        // The first heading is left-aligned in its column and the rest are right-aligned to their
        // column's right edge, matching the cell alignment in item rows.
        fun drawTableHeading(canvas: Canvas) {
            paint.color = letterhead.tint
            canvas.drawRect(left, y, right, y + 24f, paint)
            paint.color = Color.BLACK
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textSize = 10f
            headings.forEachIndexed { index, heading ->
                if (index == 0) {
                    canvas.drawText(heading, columns[index] + 5f, y + 16f, paint)
                } else {
                    paint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(heading, columns[index + 1] - 5f, y + 16f, paint)
                    paint.textAlign = Paint.Align.LEFT
                }
            }
            paint.typeface = Typeface.DEFAULT
            y += 24f
        }

        // Finishing the previous page must come before startPage, because PdfDocument allows only
        // one open page at a time. y restarts from the height the letterhead returns.
        fun newPage(repeatTableHeading: Boolean) {
            page?.let(document::finishPage)
            pageNumber += 1
            val info = PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), pageNumber).create()
            page = document.startPage(info)
            val canvas = page!!.canvas
            val metadata = listOf(
                "No. ${sale.number}",
                date(sale.time),
                "Currency: ${sale.currency}",
            ) + listOfNotNull(
                sale.status.takeUnless { it == "Completed" || quote }?.let { "Status: $it" },
                (if (quote) sale.documentState else null)?.let { "Progress: $it" },
                sale.due?.takeIf { balance.signum() > 0 }?.let { "Due: ${date(it).take(11)}" },
            )
            y = letterhead.draw(canvas, PAGE_WIDTH, Brand.title(kind), metadata)
            letterhead.footer(canvas, PAGE_WIDTH, PAGE_HEIGHT, "Not a fiscal tax invoice • ${sale.number} • Prepared with ZimBiz OS", pageNumber)
            paint.textSize = 10f
            // Only the first page gets the customer block, and later pages get a short
            // continuation marker instead.
            if (pageNumber == 1) {
                paint.color = letterhead.accent
                paint.typeface = Typeface.DEFAULT_BOLD
                canvas.drawText(if (quote) "Prepared for" else if (kind == "Receipt") "Customer" else "Bill to", left, y, paint)
                paint.typeface = Typeface.DEFAULT
                paint.color = Color.DKGRAY
                // The customer block is the name or a walk-in label, the phone if present and at
                // most three address lines. Only the first wrapped piece of each line is drawn, so
                // long lines are cut at 300 points.
                val identity = listOf(customer?.name ?: "Walk-in customer") +
                    listOfNotNull(customer?.phone?.takeIf(String::isNotBlank)) +
                    (customer?.address ?: "").lines().filter(String::isNotBlank).take(3)
                identity.forEach { line ->
                    y += 14f
                    wrap(paint, line, 300f).take(1).forEach { canvas.drawText(it, left, y, paint) }
                }
                paint.textAlign = Paint.Align.RIGHT
                // This is drawn at the baseline of the last identity line, right-aligned on the
                // same row.
                canvas.drawText("Served by ${sale.staff}", right, y, paint)
                paint.textAlign = Paint.Align.LEFT
                y += 18f
            } else {
                paint.color = Color.DKGRAY
                canvas.drawText("${sale.number} continued", left, y, paint)
                y += 10f
            }
            if (repeatTableHeading) drawTableHeading(canvas)
        }

        // The wrap width of 505 is the 515-point body width minus 10 of padding. The page check
        // runs per wrapped line, so a paragraph can split across pages, and continuation pages get
        // no table heading.
        fun line(text: String, bold: Boolean = false, color: Int = Color.DKGRAY) {
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            wrap(paint, text, 505f).forEach { part ->
                if (y + 16f > bottom) newPage(false)
                paint.color = color
                page!!.canvas.drawText(part, left + 5f, y + 13f, paint)
                y += 16f
            }
            paint.typeface = Typeface.DEFAULT
        }

        // Bold rows use 12pt text and advance 19 points instead of 16. Paint is reset to 10pt
        // regular afterwards so later helpers start from the same state.
        fun total(label: String, value: String, bold: Boolean = false) {
            if (y + 17f > bottom) newPage(false)
            val canvas = page!!.canvas
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.textSize = if (bold) 12f else 10f
            paint.color = if (bold) Color.BLACK else Color.DKGRAY
            canvas.drawText(label, 330f, y + 13f, paint)
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(value, right - 5f, y + 13f, paint)
            paint.textAlign = Paint.Align.LEFT
            paint.typeface = Typeface.DEFAULT
            paint.textSize = 10f
            y += if (bold) 19f else 16f
        }

        fun block(title: String, body: String) {
            val paragraphs = Brand.paragraphs(body)
            // An empty body skips the title as well, so no heading is left standing alone.
            if (paragraphs.isEmpty()) return
            y += 8f
            line(title, bold = true, color = letterhead.accent)
            paragraphs.forEach { line(it) }
        }

        try {
            newPage(true)
            sale.lines.forEachIndexed { index, item ->
                val hasDiscount = dec(item.discount).signum() != 0
                val values = listOf(
                    item.name,
                    item.quantity,
                    item.price,
                    if (hasDiscount) item.discount else "-",
                    money(item.total()),
                )
                // Each cell wraps to its column width minus 10; the Item column gets 264 - 40 - 10
                // = 214 points.
                val wrapped = values.mapIndexed { column, value ->
                    wrap(paint, value, columns[column + 1] - columns[column] - 10f)
                }
                val lineCount = wrapped.maxOf { it.size }
                // Tall rows are drawn in chunks of 25 lines so a row can continue on the next page.
                for (firstLine in 0 until lineCount step 25) {
                    // A row of 30 wrapped lines becomes chunks of 25 and 5, with heights 25*14+10
                    // = 360 and 5*14+10 = 80.
                    val chunkLines = min(25, lineCount - firstLine)
                    val rowHeight = chunkLines * 14f + 10f
                    // Rows keep 20 points more margin than text lines, and a page break here
                    // repeats the table heading.
                    if (y + rowHeight > bottom - 20f) newPage(true)
                    val canvas = page!!.canvas
                    // The stripe follows the item index, so every chunk of one item gets the same
                    // colour.
                    paint.color = if (index % 2 == 0) Color.WHITE else letterhead.stripe
                    canvas.drawRect(left, y, right, y + rowHeight, paint)
                    paint.color = Color.DKGRAY
                    wrapped.forEachIndexed { column, lines ->
                        lines.drop(firstLine).take(chunkLines).forEachIndexed { lineOffset, text ->
                            if (column == 0) {
                                canvas.drawText(text, columns[column] + 5f, y + 15f + lineOffset * 14, paint)
                            } else {
                                paint.textAlign = Paint.Align.RIGHT
                                canvas.drawText(text, columns[column + 1] - 5f, y + 15f + lineOffset * 14, paint)
                                paint.textAlign = Paint.Align.LEFT
                            }
                        }
                    }
                    y += rowHeight
                    paint.color = Color.LTGRAY
                    canvas.drawLine(left, y, right, y, paint)
                }
            }
            y += 10f
            if (dec(sale.tax).signum() != 0) {
                // The subtotal is summed from line totals and shown only when tax is non-zero.
                total("Subtotal", "${sale.currency} ${money(sale.lines.fold(BigDecimal.ZERO) { sum, item -> sum + item.total() })}")
                total("Tax", "${sale.currency} ${money(dec(sale.tax))}")
            }
            total("TOTAL", "${sale.currency} ${money(sale.total())}", bold = true)
            // Payments, cash handling and balance appear only for completed or voided sales, not
            // quotations.
            if (completed) {
                sale.payments.forEach { total("Paid - ${it.method}", "${sale.currency} ${money(dec(it.amount))}") }
                if (sale.tendered.isNotBlank()) {
                    total("Cash received", "${sale.currency} ${sale.tendered}")
                    total("Change given", "${sale.currency} ${money(sale.change())}")
                }
                total("Balance due", "${sale.currency} ${money(balance)}", bold = balance.signum() > 0)
            }
            y += 6f
            if (sale.status == "Voided") line("This sale was voided. Stock and customer balance were reversed.", bold = true)
            if (!completed) line("Quotation only. No stock or customer debt has been recorded.")
            if (sale.rate.isNotBlank()) line("Recorded rate: 1 USD = ${sale.rate} ZiG")
            sale.sourceQuotationId?.let { id ->
                val reference = book.drafts.firstOrNull { it.id == id }?.number ?: id
                line("From quotation: $reference")
            }
            if (sale.notes.isNotBlank()) block("Notes", sale.notes)
            // Payment details are left out only on a completed receipt with nothing owed.
            if (!(completed && kind == "Receipt" && balance.signum() <= 0)) block("How to pay", brand.paymentDetails)
            if (!(completed && kind == "Receipt")) block("Terms", brand.documentTerms)
            val footer = if (completed) Brand.paragraphs(brand.receiptFooter) else emptyList()
            if (footer.isNotEmpty()) {
                y += 8f
                footer.forEach { line(it) }
            }
            if (business.demo) line("DEMO BUSINESS — fictional information", bold = true)
            y += 6f
            line("Not a fiscal tax invoice", bold = true)
            // page is cleared so the finally block does not finish the same page a second time.
            document.finishPage(page!!)
            page = null
            FileOutputStream(file).use(document::writeTo)
            // The authority must match a FileProvider declared for this package with the ".files"
            // suffix, or getUriForFile throws.
            return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        } finally {
            page?.let(document::finishPage)
            document.close()
            letterhead.close()
        }
    }

    /**
     * Each input line is wrapped on its own, and a blank input line yields one empty string, so
     * blank lines stay as vertical gaps.
     */
    private fun wrap(paint: Paint, text: String, width: Float): List<String> = text.lines().flatMap { original ->
        val lines = mutableListOf<String>()
        var rest = original
        while (rest.isNotEmpty()) {
            // breakText counts the characters that fit. Forcing at least 1 keeps the loop moving
            // when a single character is wider than the limit.
            var take = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            if (take < rest.length) {
                // The cut moves back to the last space at or before it, so "ab cd" with 4
                // characters fitting gives "ab" and then "cd". A space at index 0 is ignored.
                val space = rest.lastIndexOf(' ', take)
                if (space > 0) take = space
            }
            lines += rest.take(take)
            // Leading spaces are dropped so the next line does not start with a blank.
            rest = rest.drop(take).trimStart()
        }
        lines.ifEmpty { listOf("") }
    }
}
