// Stand-in, for the start command (LaunchApp) and the tests only: Android's PDF writer
// (android.graphics.pdf.PdfDocument), whose native side Robolectric lacks.
package zw.co.zimbiz.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Each page is drawn on a bitmap at [SCALE] times the page's size. writeTo writes a PDF whose pages
 * show those bitmaps as JPEG images, with the text that the page drew laid over them, invisible,
 * where it was drawn, so that a reader can find and copy it.
 */
@Implements(PdfDocument::class)
class PdfWriter {
    @RealObject private lateinit var document: PdfDocument
    private val sheets = mutableListOf<Sheet>()

    private class Sheet(val info: PdfDocument.PageInfo, val bitmap: Bitmap, val canvas: TextCanvas)

    private class Drawn(val text: String, val x: Float, val y: Float, val size: Float)

    /** A canvas on the page's bitmap that keeps each drawText's text and place in page points. */
    private class TextCanvas(bitmap: Bitmap) : Canvas(bitmap) {
        val texts = mutableListOf<Drawn>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            super.drawText(text, x, y, paint)
            val width = paint.measureText(text)
            val left = when (paint.textAlign) { Paint.Align.RIGHT -> x - width; Paint.Align.CENTER -> x - width / 2; else -> x }
            val point = floatArrayOf(left, y).also { @Suppress("DEPRECATION") matrix.mapPoints(it) }
            texts += Drawn(text, point[0] / SCALE, point[1] / SCALE, paint.textSize)
        }
    }

    /**
     * Returns a fixed handle of 1 and holds no native document, unlike the real class, whose
     * handle points to a native document.
     */
    @Implementation fun nativeCreateDocument(): Long = 1

    /**
     * Opens a page without checking that the document is open or that the last page was finished;
     * the real class throws in both cases.
     */
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = TextCanvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java, from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info),
        )
        ReflectionHelpers.setField(document, "mCurrentPage", page)
        sheets += Sheet(info, bitmap, canvas)
        return page
    }

    /**
     * Ignores the handle and chunk arguments, and draws each page as a JPEG image instead of the
     * vector drawing the real writer keeps.
     */
    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        // Objects 1 to 3, then three a page: the page, its image and its content.
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${sheets.indices.joinToString(" ") { "${4 + 3 * it} 0 R" }}] /Count ${sheets.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        sheets.forEachIndexed { index, sheet ->
            val first = 4 + 3 * index
            val (width, height) = sheet.info.pageWidth to sheet.info.pageHeight
            val image = ByteArrayOutputStream().also { sheet.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val content = ByteArrayOutputStream()
            content.write("q $width 0 0 $height 0 0 cm /Page Do Q\nBT 3 Tr\n".toByteArray())
            sheet.canvas.texts.forEach { drawn ->
                content.write("/F1 ${drawn.size} Tf 1 0 0 1 ${drawn.x} ${height - drawn.y} Tm (".toByteArray())
                drawn.text.toByteArray(WINDOWS_1252).forEach { if (it.toInt().toChar() in "()\\") content.write('\\'.code); content.write(it.toInt()) }
                content.write(") Tj\n".toByteArray())
            }
            content.write("ET".toByteArray())
            obj(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
                    "/Resources << /Font << /F1 3 0 R >> /XObject << /Page ${first + 1} 0 R >> >> /Contents ${first + 2} 0 R >>",
            )
            obj(
                "<< /Type /XObject /Subtype /Image /Width ${sheet.bitmap.width} /Height ${sheet.bitmap.height} " +
                    "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${image.size} >>",
                image,
            )
            obj("<< /Length ${content.size()} >>", content.toByteArray())
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    private companion object {
        const val SCALE = 2
        val WINDOWS_1252 = charset("windows-1252")
    }
}
