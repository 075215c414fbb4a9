package zw.co.zimbiz.core.export

import java.io.ByteArrayOutputStream

/** Turns laid-out [PrintLine]s (and an optional logo) into ESC/POS commands for a thermal printer. */
object EscPos {
    private const val ESC = 0x1B
    private const val GS = 0x1D

    fun encode(lines: List<PrintLine>, cutPaper: Boolean, logo: Raster? = null): ByteArray {
        val out = ByteArrayOutputStream()
        fun bytes(vararg values: Int) = values.forEach { out.write(it) }
        bytes(ESC, '@'.code) // initialise
        logo?.let {
            bytes(ESC, 'a'.code, 1)
            // GS v 0: print a raster bit image, width in bytes and height in dots, little-endian.
            val widthBytes = it.width / 8
            bytes(GS, 'v'.code, '0'.code, 0, widthBytes and 0xFF, widthBytes shr 8, it.height and 0xFF, it.height shr 8)
            out.write(it.bits)
            bytes('\n'.code)
        }
        lines.forEach { line ->
            bytes(ESC, 'a'.code, line.align.ordinal)
            bytes(ESC, 'E'.code, if (line.bold) 1 else 0)
            bytes(GS, '!'.code, if (line.tall) 0x01 else 0x00)
            out.write(line.text.map { if (it.code in 32..126) it.code.toByte() else '?'.code.toByte() }.toByteArray())
            bytes('\n'.code)
        }
        bytes(ESC, 'E'.code, 0, GS, '!'.code, 0, ESC, 'a'.code, 0)
        bytes(ESC, 'd'.code, 4) // feed past the tear bar
        if (cutPaper) bytes(GS, 'V'.code, 1) // partial cut
        return out.toByteArray()
    }
}
