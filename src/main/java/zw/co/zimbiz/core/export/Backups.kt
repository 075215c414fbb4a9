package zw.co.zimbiz.core.export

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.security.Crypto
import zw.co.zimbiz.core.security.SecureSettings

/**
 * Backups. A backup is an attachment-inclusive [BackupArchive] JSON,
 * encrypted under a user passphrase.
 */
object Backups {
    /**
     * Encrypt a book, together with its attachments, into a backup.
     */
    fun encrypt(context: Context, book: Book, passphrase: String): ByteArray {
        // The archive, attachments included, is serialized to JSON and then to bytes before
        // encryption, so the whole payload is sealed under one passphrase.
        val plaintext = Json.encodeToString(Attachments.archive(context, book)).encodeToByteArray()
        return Crypto.encrypt(plaintext, passphrase)
    }

    /**
     * Copy of a book stamped with the app version, with each user's PIN hash taken
     * from secure settings when stored there.
     */
    fun book(snapshot: Book, secure: SecureSettings, appVersion: String): Book = snapshot.copy(
        appVersion = appVersion,
        users = snapshot.users.map { user: LocalUser ->
            val pin = secure.get("pin." + user.id) ?: user.pinHash
            // A PIN hash found in secure settings overrides the one on the user record; the
            // record's hash is kept only when no "pin.<id>" entry exists.
            user.copy(pinHash = pin)
        },
    )
}
