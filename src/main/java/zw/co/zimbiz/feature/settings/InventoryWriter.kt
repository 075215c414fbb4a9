package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri

import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.model.Book

/** Writes the inventory CSV to the document at [uri]. */
internal fun writeInventory(
    context: Context,
    uri: Uri,
    book: Book,
) {
    // A null stream skips the write silently and raises no error.
    context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { writer ->
        writer.write(Documents.inventoryCsv(book))
    }
}
