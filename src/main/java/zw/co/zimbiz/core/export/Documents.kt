package zw.co.zimbiz.core.export

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.id

/** Plain text documents as PDF, sharing, and the product CSV format. */
object Documents {
    /** Columns of the inventory export, which the product import reads back. */
    private val INVENTORY_HEADER = listOf("name", "sku", "category", "cost", "price", "currency", "quantity", "threshold")

    /** [lines] under the business letterhead on A4 pages, as a shareable Uri. */
    fun pdf(context: Context, title: String, lines: List<String>, business: Business?): Uri {
        val file = File(File(context.cacheDir, "documents").apply { mkdirs() }, "document-${id()}.pdf")
        val letterhead = PdfLetterhead(context, business)
        val pdf = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val margin = 40f
        // Portrait A4 in points: 595 by 842.
        val width = 595
        val height = 842
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = 0f
        fun startPage() {
            page?.let { pdf.finishPage(it) }
            pageNumber++
            page = pdf.startPage(PdfDocument.PageInfo.Builder(width, height, pageNumber).create())
            y = letterhead.draw(page!!.canvas, width.toFloat(), title, listOf("Generated " + date(System.currentTimeMillis())))
            letterhead.footer(page!!.canvas, width.toFloat(), height.toFloat(), "$title • ${business?.name ?: "ZimBiz OS"} • Prepared with ZimBiz OS", pageNumber)
            paint.textSize = 10f
            paint.color = Color.BLACK
        }
        try {
            startPage()
            lines.flatMap { if (it.isEmpty()) listOf("") else TablePdf.wrap(paint, width - margin * 2, it) }.forEach { line ->
                if (y + 14f > height - 50f) startPage()
                page!!.canvas.drawText(line, margin, y, paint)
                y += 14f
            }
            pdf.finishPage(page!!)
            page = null
            file.outputStream().use { pdf.writeTo(it) }
        } finally {
            page?.let { pdf.finishPage(it) }
            pdf.close()
            letterhead.close()
        }
        return FileProvider.getUriForFile(context, context.packageName + ".files", file)
    }

    /** Offers a generated file to other apps through the share sheet. */
    fun share(context: Context, uri: Uri) {
        val type = context.contentResolver.getType(uri) ?: "application/pdf"
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Quotes a cell when it holds a comma, quote or line break, doubling inner quotes. */
    fun csvCell(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value

    /** Rows of cells from CSV text: quoted cells may hold commas, quotes and line breaks; blank lines are skipped. */
    fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        fun endRow() {
            row += cell.toString(); cell.clear()
            if (row.size > 1 || row[0].isNotBlank()) rows += row.map { it.trim() }
            row = mutableListOf()
        }
        val body = text.removePrefix("\uFEFF")
        while (i < body.length) {
            val c = body[i]
            when {
                quoted && c == '"' && body.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                quoted -> cell.append(c)
                c == ',' -> { row += cell.toString(); cell.clear() }
                c == '\r' && body.getOrNull(i + 1) == '\n' -> { endRow(); i++ }
                c == '\n' || c == '\r' -> endRow()
                else -> cell.append(c)
            }
            i++
        }
        require(!quoted) { "The CSV file ends inside a quoted cell." }
        if (cell.isNotEmpty() || row.isNotEmpty()) endRow()
        return rows
    }

    /** Every product in the import's column order, so an export can be imported again. */
    fun inventoryCsv(book: Book): String =
        (listOf(INVENTORY_HEADER) + book.products.map { listOf(it.name, it.sku, it.category, it.cost, it.price, it.currency, it.quantity, it.threshold) })
            .joinToString("\r\n") { row -> row.joinToString(",") { csvCell(it) } } + "\r\n"
}
