package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.export.Attachments
import zw.co.zimbiz.core.export.BackupArchive
import zw.co.zimbiz.core.export.readLimited
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.security.Crypto
import zw.co.zimbiz.feature.BizViewModel

/**
 * Fails with an exception on missing permission, unreadable stream or bad archive; restored is
 * only set after every step succeeds.
 */
private suspend fun restoreBackup(
    vm: BizViewModel,
    context: Context,
    uri: Uri,
    passphrase: MutableState<String>,
    restored: MutableState<Book?>
) {
    require(vm.can("restore"))
    val bytes = withContext(Dispatchers.IO) {
        // Input is capped at 20,000,000 bytes before decryption, so an oversized file is never
        // read whole.
        requireNotNull(context.contentResolver.openInputStream(uri))
            .use { Crypto.decrypt(it.readLimited(20_000_000), passphrase.value) }
    }
    val archive = Json.decodeFromString<BackupArchive>(String(bytes))
    Validation.backup(archive.book)
    // Book validation runs before attachments are restored, so rejected archives write nothing.
    restored.value = withContext(Dispatchers.IO) { Attachments.restore(context, archive) }
}
