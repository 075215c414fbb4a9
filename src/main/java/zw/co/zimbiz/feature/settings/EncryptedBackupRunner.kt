package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import zw.co.zimbiz.feature.BizViewModel

/** Authorizes, encrypts on the default dispatcher, performs file I/O on IO, then reports success. */
internal suspend fun runEncryptedBackup(
    vm: BizViewModel,
    context: Context,
    passphraseState: MutableState<String>,
    uri: Uri,
) {
    // Throws before any work if the user lacks backup permission.
    require(vm.can("backup"))
    val book = vm.backupBook()
    val bytes =
        withContext(Dispatchers.Default) {
            // Encryption is CPU-bound, so it runs off the main and IO threads.
            encryptBackup(context, book, passphraseState)
        }
    withContext(Dispatchers.IO) {
        writeEncryptedBackup(context, uri, bytes)
    }
    // Reached only after the write returns without throwing.
    vm.backupFinished()
    vm.message.value = "Encrypted backup saved. Keep the passphrase separately."
}
