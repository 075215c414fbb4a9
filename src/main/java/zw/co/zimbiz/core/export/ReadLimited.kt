package zw.co.zimbiz.core.export

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads the whole stream, refusing one larger than [limit] bytes before it fills memory. */
fun InputStream.readLimited(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        require(out.size() + read <= limit) { "The file is too large (over ${limit / 1_000_000} MB)." }
        out.write(buffer, 0, read)
    }
}
