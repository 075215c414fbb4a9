package zw.co.zimbiz.core.export

import kotlinx.serialization.Serializable
import zw.co.zimbiz.core.model.Book

/** The plaintext of a backup: the book plus its attachments. */
@Serializable
data class BackupArchive(
    val book: Book,
    val attachments: List<Attachment> = emptyList(),
    val created: Long = System.currentTimeMillis(),
)
