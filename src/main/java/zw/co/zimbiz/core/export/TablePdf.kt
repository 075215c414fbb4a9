/*
 * Draws a table of string rows into a landscape PDF in the cache's documents folder and returns a
 * FileProvider content URI for it. The first row is the header. The local startPage function
 * finishes any open page and draws the letterhead, footer and repeated header on each new page.
 * Body rows are wrapped to column width by wrap and drawn as striped blocks, and a new page starts
 * when a block would pass the bottom limit. The document and letterhead are closed in a finally
 * block whether or not writing succeeds.
 */
package zw.co.zimbiz.core.export

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.id

object TablePdf {
    fun create(
        context: Context,
        title: String,
        business: Business?,
        rows: List<List<String>>,
    ): Uri {
        // The header row sets the column count that divides the content width, so an empty table
        // or header fails here with IllegalArgumentException.
        require(rows.isNotEmpty() && rows.first().isNotEmpty())
        val dir = File(context.cacheDir, "documents").apply { mkdirs() }
        val file = File(dir, "report-${id()}.pdf")
        val letterhead = PdfLetterhead(context, business)
        val pdf = PdfDocument()
        val meta = "Generated " + date(System.currentTimeMillis())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f }
        val margin = 40f
        // Page size is in PDF points, A4 turned landscape.
        val width = 842
        val height = 595
        val contentWidth = width - margin * 2
        // Columns share the width equally; with five columns each is (842 - 80) / 5 = 152.4
        // points.
        val colWidth = contentWidth / rows.first().size
        val rowPadding = 12f
        var pageNum = 0
        var page: PdfDocument.Page? = null
        var y = 0f

        // Shared state for the loop below: page, pageNum and y are updated here, and y ends just
        // under the header band.
        fun startPage() {
            page?.let { pdf.finishPage(it) }
            pageNum++
            val info = PdfDocument.PageInfo.Builder(width, height, pageNum).create()
            page = pdf.startPage(info)
            val top = letterhead.draw(page!!.canvas, width.toFloat(), title, listOf(meta))
            letterhead.footer(
                page!!.canvas,
                width.toFloat(),
                height.toFloat(),
                "$title • ${business?.name ?: "ZimBiz OS"} • Prepared with ZimBiz OS",
                pageNum,
            )
            paint.textSize = 9f
            // draw header
            val headerLines = rows.first().map { wrap(paint, colWidth - 12f, it.replace('_', ' ')) }
            // Twelve points per wrapped line plus padding; a header cell wrapping to two lines
            // gives 2 * 12 + 12 = 36.
            val headerH = (headerLines.maxOf { it.size } * 12f) + rowPadding
            paint.color = letterhead.tint
            page!!.canvas.drawRect(margin, top, margin + contentWidth, top + headerH, paint)
            paint.color = Color.BLACK
            paint.typeface = Typeface.DEFAULT_BOLD
            headerLines.forEachIndexed { i, lines ->
                lines.forEachIndexed { li, line ->
                    page!!.canvas.drawText(
                        line,
                        margin + (i * colWidth) + 6f,
                        top + 15f + li * 12,
                        paint,
                    )
                }
            }
            paint.typeface = Typeface.DEFAULT
            y = top + headerH
        }

        try {
            startPage()
            rows.drop(1).forEachIndexed { rowIndex, row ->
                val wrapped = row.map { wrap(paint, colWidth - 12f, it) }
                // An empty row has no cells, so it falls back to one line and still gets a blank
                // striped band.
                val lineCount = wrapped.maxOfOrNull { it.size } ?: 1
                // tall rows are drawn in blocks of at most 20 lines so they can continue on the next page
                for (start in 0 until lineCount step 20) {
                    // A 45-line row gives blocks of 20, 20 and 5 lines, with heights 252, 252 and
                    // 72.
                    val blockHeight = minOf(20, lineCount - start) * 12f + rowPadding
                    // Fifty points stay free for the footer. After a page break the block is drawn
                    // without a second check.
                    if (y + blockHeight > height - 50f) startPage()
                    val curTop = y
                    val curCanvas = page!!.canvas
                    // Stripes alternate per data row, so every block of one row shares a colour.
                    paint.color = if (rowIndex % 2 == 0) Color.WHITE else letterhead.stripe
                    curCanvas.drawRect(margin, curTop, margin + contentWidth, curTop + blockHeight, paint)
                    paint.color = Color.DKGRAY
                    wrapped.forEachIndexed { i, cellLines ->
                        cellLines.drop(start).take(20).forEachIndexed { li, line ->
                            curCanvas.drawText(
                                line,
                                margin + (i * colWidth) + 6f,
                                curTop + 15f + li * 12,
                                paint,
                            )
                        }
                    }
                    paint.color = Color.LTGRAY
                    curCanvas.drawLine(
                        margin,
                        curTop + blockHeight,
                        margin + contentWidth,
                        curTop + blockHeight,
                        paint,
                    )
                    y = curTop + blockHeight
                }
            }
            // Only the header was given, so the note goes under it instead of body rows.
            if (rows.size == 1) {
                paint.color = Color.DKGRAY
                page!!.canvas.drawText("No records in this period.", margin + 6f, y + 24f, paint)
            }
            pdf.finishPage(page!!)
            // Clearing page stops the finally block from finishing it a second time.
            page = null
            file.outputStream().use { pdf.writeTo(it) }
        } finally {
            // Reached with an open page only when drawing or writing threw.
            page?.let { pdf.finishPage(it) }
            pdf.close()
            letterhead.close()
        }

        // The authority is the package name plus .files, and it must match a FileProvider declared
        // for the app.
        return FileProvider.getUriForFile(context, context.packageName + ".files", file)
    }

    internal fun wrap(paint: Paint, width: Float, text: String): List<String> {
        val out = mutableListOf<String>()
        for (raw in text.lines()) {
            var rest = raw
            val lines = mutableListOf<String>()
            while (rest.isNotEmpty()) {
                // breakText counts how many characters fit the width. Forcing at least one keeps
                // the loop moving when a single glyph is wider than the column.
                val count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
                lines.add(rest.take(count))
                rest = rest.drop(count)
            }
            // A blank source line is kept as one empty string, so line breaks in the text still
            // take up height.
            out.addAll(lines.ifEmpty { listOf("") })
        }
        return out
    }
}
