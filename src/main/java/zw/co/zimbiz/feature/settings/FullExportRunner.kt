package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.BizViewModel

/**
 * Runs the full-book export through the VM's export audit, then PIN-stripped JSON file I/O.
 */
internal suspend fun runFullExport(
    vm: BizViewModel,
    context: Context,
    uri: Uri,
    book: Book,
) {
    // The audit is recorded before the write, so it is logged even if the file write fails.
    vm.auditExport()
    withContext(Dispatchers.IO) {
        writeFullExport(context, uri, book)
    }
}
