package zw.co.zimbiz.feature.settings

import android.content.Context

import zw.co.zimbiz.core.export.Backups
import zw.co.zimbiz.core.model.Book

/** Encrypts the book into the backup format with the passphrase. */
internal fun encryptBackup(
    context: Context,
    book: Book,
    passphrase: String,
): ByteArray = Backups.encrypt(context, book, passphrase)
