/*
 * Copies picked images into app storage as downscaled JPEGs and moves them in and out of backup
 * archives. import reads the image size first, then decodes a smaller copy and writes it under an
 * images folder with a name built from id(). archive embeds each image a Book references with its
 * digest. restore checks those digests, writes the files under new names and returns a book
 * pointing at them.
 */
package zw.co.zimbiz.core.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.max
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.id

object Attachments {
    fun import(context: Context, uri: Uri): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the size, so a stream that is not an image leaves the width
        // and height non-positive.
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unsupported image" }
        // Downsample so the longer side ends up around 1200 px
        val options = BitmapFactory.Options().apply { inSampleSize = (max(bounds.outWidth, bounds.outHeight) / 1_200).coerceAtLeast(1) }
        // For example, 4000x3000 gives 4000 / 1200 = 3, and anything under 2400 px on its longer
        // side gives 1.
        val bitmap = requireNotNull(context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) })
        val name = "${id()}.jpg"
        val directory = File(context.filesDir, "images").apply { mkdirs() }
        try { FileOutputStream(File(directory, name)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it) } } finally { bitmap.recycle() }
        return name
    }

    private fun file(context: Context, name: String): File {
        // The pattern allows no slash and no dot before the suffix, so a name cannot leave the
        // images folder.
        require(Regex("[a-f0-9-]+\\.jpg").matches(name)) { "Unsafe attachment path" }
        return File(File(context.filesDir, "images"), name)
    }

    fun archive(context: Context, book: Book): BackupArchive {
        // distinct embeds a shared image only once.
        val names = (book.products.mapNotNull { it.image } + book.expenses.mapNotNull { it.image } + listOfNotNull(book.business?.logo)).distinct()
        return BackupArchive(book, names.map { name ->
            val bytes = file(context, name).readBytes()
            Attachment(name, sha(bytes), Base64.getEncoder().encodeToString(bytes))
        })
    }

    fun restore(context: Context, archive: BackupArchive): Book {
        Validation.backup(archive.book)
        val required = (archive.book.products.mapNotNull { it.image } + archive.book.expenses.mapNotNull { it.image } + listOfNotNull(archive.book.business?.logo)).toSet()
        require(archive.attachments.map { it.name }.toSet().containsAll(required)) { "Missing receipt or product images" }
        val decoded = archive.attachments.map {
            val bytes = Base64.getDecoder().decode(it.data)
            // Every attachment is checked in this map before any file is written, so one bad entry
            // stops restore before it writes anything.
            require(bytes.size <= 3_000_000 && sha(bytes) == it.sha256) { "Attachment validation failed" }
            // This call only runs the name check, and its result is unused.
            file(context, it.name)
            it to bytes
        }
        // Restored files get fresh names; map old names to the new ones
        val newNames = linkedMapOf<String, String>()
        decoded.forEach { (attachment, bytes) ->
            val name = "${id()}.jpg"
            val target = file(context, name)
            target.parentFile!!.mkdirs()
            FileOutputStream(target).use { it.write(bytes) }
            newNames[attachment.name] = name
        }
        return archive.book.copy(
            business = archive.book.business!!.copy(logo = archive.book.business.logo?.let(newNames::getValue)),
            products = archive.book.products.map { it.copy(image = it.image?.let(newNames::getValue)) },
            expenses = archive.book.expenses.map { it.copy(image = it.image?.let(newNames::getValue)) }
        )
    }

    /**
     * Gives 64 lowercase hex characters.
     */
    private fun sha(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
}
