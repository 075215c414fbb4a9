/*
 * Reads the file behind a content URI as UTF-8 text on the IO dispatcher, through readLimited with
 * a 2,000,000 limit.
 */
package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.export.readLimited

internal suspend fun importCsvText(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // requireNotNull throws when the resolver returns a null stream, and use closes the stream
    // even if reading fails.
    requireNotNull(context.contentResolver.openInputStream(uri)).use { String(it.readLimited(2_000_000), Charsets.UTF_8) }
}
