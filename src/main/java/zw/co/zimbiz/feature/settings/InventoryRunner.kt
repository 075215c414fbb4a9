package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.BizViewModel

/** Runs the inventory CSV export through the VM's export audit, then file I/O on IO. */
internal suspend fun runInventoryExport(
    vm: BizViewModel,
    context: Context,
    uri: Uri,
    book: Book,
) {
    // The audit runs first, so a failed or skipped write is still recorded as an export.
    vm.auditExport()
    withContext(Dispatchers.IO) {
        writeInventory(context, uri, book)
    }
}
