package zw.co.zimbiz.feature.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import zw.co.zimbiz.core.export.Backups
import zw.co.zimbiz.core.model.Book

/** Encrypts the book into the backup format with the passphrase held in Compose state. */
internal fun encryptBackup(
    context: Context,
    book: Book,
    passphraseState: MutableState<String>,
): ByteArray = Backups.encrypt(context, book, passphraseState.value)
