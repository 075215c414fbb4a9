package zw.co.zimbiz.core.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File
import zw.co.zimbiz.core.model.Business

/**
 * The business heading and page footer shared by the PDF documents, in the brand's accent colour.
 * Holds the logo bitmap while a document is drawn; [close] releases it.
 */
class PdfLetterhead(context: Context, private val business: Business?) {
    private val brand = business?.brand
    val accent: Int = Brand.rgb(brand?.accent ?: Brand.DEFAULT_ACCENT)
    /** Wash behind table headings. */
    val tint: Int = Brand.tint(accent, 0.18)
    /** Wash behind every other table row. */
    val stripe: Int = Brand.tint(accent, 0.06)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // A logo that is missing or cannot be decoded is left out; the document still prints.
    private var logo: Bitmap? = business?.logo?.takeIf { brand?.logoOnDocuments == true }?.let { name ->
        runCatching { BitmapFactory.decodeFile(File(File(context.filesDir, "images"), name).path) }.getOrNull()
    }

    /**
     * Draws the accent band, the logo, name, tagline and contact details on the left and [title]
     * with its [metadata] on the right. Returns the y where the page's content may start.
     */
    fun draw(canvas: Canvas, pageWidth: Float, title: String, metadata: List<String>): Float {
        val left = MARGIN
        val right = pageWidth - MARGIN
        paint.color = accent
        canvas.drawRect(0f, 0f, pageWidth, 8f, paint)
        var textLeft = left
        var leftBottom = 28f
        logo?.let { image ->
            // Scaled to 48 points high, keeping its proportions.
            val width = 48f * image.width / image.height.coerceAtLeast(1)
            canvas.drawBitmap(image, null, RectF(left, 28f, left + width, 76f), paint)
            textLeft = left + width + 12f
            leftBottom = 76f
        }
        var y = 44f
        if (business != null) {
            text(canvas, business.name, textLeft, y, 16f, accent, bold = true)
            if (brand!!.tagline.isNotBlank()) { y += 14f; text(canvas, brand.tagline, textLeft, y, 9f, Color.DKGRAY) }
            Brand.details(business).forEach { y += 12f; text(canvas, it, textLeft, y, 8f, Color.DKGRAY) }
        }
        leftBottom = maxOf(leftBottom, y)
        var rightY = 44f
        paint.textAlign = Paint.Align.RIGHT
        text(canvas, title, right, rightY, 18f, Color.BLACK, bold = true)
        metadata.forEach { rightY += 13f; text(canvas, it, right, rightY, 9f, Color.DKGRAY) }
        paint.textAlign = Paint.Align.LEFT
        val bottom = maxOf(leftBottom, rightY) + 12f
        paint.color = accent
        canvas.drawRect(left, bottom, right, bottom + 1.5f, paint)
        return bottom + 20f
    }

    /** A thin rule, [text] on the left and the page number on the right, at the foot of the page. */
    fun footer(canvas: Canvas, pageWidth: Float, pageHeight: Float, text: String, pageNumber: Int) {
        paint.color = Color.LTGRAY
        canvas.drawLine(MARGIN, pageHeight - 42f, pageWidth - MARGIN, pageHeight - 42f, paint)
        text(canvas, text, MARGIN, pageHeight - 28f, 8f, Color.GRAY)
        paint.textAlign = Paint.Align.RIGHT
        text(canvas, "Page $pageNumber", pageWidth - MARGIN, pageHeight - 28f, 8f, Color.GRAY)
        paint.textAlign = Paint.Align.LEFT
    }

    fun close() {
        logo?.recycle()
        logo = null
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false) {
        paint.textSize = size
        paint.color = color
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(value, x, y, paint)
    }

    private companion object {
        const val MARGIN = 40f
    }
}
