package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri

import kotlinx.serialization.json.Json

import zw.co.zimbiz.core.model.Book

/**
 * The full-book JSON export. The book is serialised with every user's PIN blanked.
 */
internal fun writeFullExport(
    context: Context,
    uri: Uri,
    book: Book,
) {
    // A null stream skips the write silently, and the caller still treats the export as done.
    context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { writer ->
        val redacted = book.copy(users = book.users.map { it.copy(pinHash = "") })
        writer.write(Json.encodeToString(Book.serializer(), redacted))
    }
}
