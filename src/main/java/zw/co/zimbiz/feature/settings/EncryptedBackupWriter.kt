package zw.co.zimbiz.feature.settings

import android.content.Context
import android.net.Uri

/** Persists encrypted backup bytes through Android's document provider. */
internal fun writeEncryptedBackup(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
) {
    // A null stream from the provider throws here instead of silently skipping, so a backup never
    // reports success without writing.
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { output ->
        output.write(bytes)
    }
}
