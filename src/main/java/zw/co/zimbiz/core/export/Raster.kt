package zw.co.zimbiz.core.export

/** A 1-bit image for the printer: [width] dots across (a multiple of 8), rows packed 8 dots a byte, 1 = black. */
class Raster(val width: Int, val height: Int, val bits: ByteArray)
