package zw.co.zimbiz.core.export

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File

/** The business logo, scaled and thresholded into a [Raster] for the receipt printer. */
object LogoImage {
    fun raster(context: Context, logo: String?, paperMm: Int): Raster? {
        val name = logo ?: return null
        val source = BitmapFactory.decodeFile(File(File(context.filesDir, "images"), name).path) ?: return null
        try {
            // Half the printable width: 384 dots on 58 mm paper, 576 on 80 mm.
            val width = (if (paperMm >= 80) 576 else 384) / 2
            val height = (source.height * width / source.width.coerceAtLeast(1)).coerceIn(1, 240)
            val rowBytes = width / 8
            val bits = ByteArray(rowBytes * height)
            for (y in 0 until height) for (x in 0 until width) {
                val pixel = source.getPixel(x * source.width / width, y * source.height / height)
                val alpha = pixel ushr 24
                val luminance = (0.299 * ((pixel shr 16) and 0xFF) + 0.587 * ((pixel shr 8) and 0xFF) + 0.114 * (pixel and 0xFF))
                if (alpha > 127 && luminance < 128) bits[y * rowBytes + x / 8] = (bits[y * rowBytes + x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
            }
            return Raster(width, height, bits)
        } finally {
            source.recycle()
        }
    }
}
