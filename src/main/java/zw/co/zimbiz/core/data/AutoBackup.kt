package zw.co.zimbiz.core.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.content.ContentResolver
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import zw.co.zimbiz.core.domain.BackupRotation

/**
 * Scheduling and destination access for the automatic backups.
 *
 * Access model: the owner gives ZimBiz OS one file or one folder once. That grant is persisted;
 * the worker writes through the content resolver and never sees a raw path. Every write is
 * verified by reading it back (ZB01 header + size); folder destinations expire old automatic
 * backups.
 */
object AutoBackup {

    /** Unique worker names: one periodic schedule, one replaceable immediate run. */
    private const val DAILY = "auto-backup"
    private const val NOW = "auto-backup-now"

    /** Key for the optional auto-backup passphrase. */
    const val PASSPHRASE_KEY = "backup.auto.passphrase"

    /** Destination modes. */
    const val FOLDER = "folder"
    const val FILE = "file"

    /**
     * Both read and write are kept, because every write is read back to verify it.
     */
    private const val ACCESS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    /**
     * Installs the daily schedule. UPDATE keeps one job across reschedules; it only runs while
     * battery and storage are not low.
     */
    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        // Runs once a day, within a six-hour window at the end of each period.
        val daily = PeriodicWorkRequestBuilder<AutoBackupWorker>(1, TimeUnit.DAYS, 6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            DAILY,
            ExistingPeriodicWorkPolicy.UPDATE,
            daily,
        )
    }

    /** "Back up now": one immediate run that replaces any waiting run. */
    fun runNow(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AutoBackupWorker>().build(),
        )
    }

    /** Stops both jobs; the destination grant is not released here. */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(DAILY)
            cancelUniqueWork(NOW)
        }
    }

    // --- Destination grants (UI side) ------------------------------------------------------

    /**
     * Persists the picker grant and returns the destination name to show. Fails loudly when the
     * provider cannot offer a keepable grant.
     */
    fun keepAccess(context: Context, uri: Uri, mode: String): String {
        try {
            context.contentResolver.takePersistableUriPermission(uri, ACCESS)
        } catch (e: SecurityException) {
            // A provider that offers no persistable grant is reported as a user-facing choice, not
            // as a crash.
            throw IllegalArgumentException(
                "That location does not let ZimBiz OS keep saving there. " +
                    "Choose Google Drive or a folder instead.",
                e,
            )
        }
        // A tree grant points at a folder tree, not at a document, so its display name is read
        // from the document built from the tree id.
        val scoped = if (mode == FOLDER)
            DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
        else uri
        // A provider that gives no name or fails the query still gets a generic label, so setup
        // never fails here.
        return runCatching { context.contentResolver.displayName(scoped) }
            .getOrNull()
            ?: if (mode == FOLDER) "chosen folder" else "chosen file"
    }

    /** Frees a previous destination grant (failure-tolerant). */
    fun releaseAccess(context: Context, uri: String) {
        if (uri.isBlank()) return
        // An unknown or already released grant is ignored.
        runCatching {
            context.contentResolver.releasePersistableUriPermission(Uri.parse(uri), ACCESS)
        }
    }

    // --- Writing (worker side) -------------------------------------------------------------

    /**
     * Writes [bytes] to the installed destination, verifies, and returns the file name used.
     * Folder mode writes a dated automatic file (an existing file of the same name is
     * overwritten) and expires old automatic files. Throws when the grant is gone or
     * verification fails.
     *
     * @param now clock used for the file name.
     */
    fun write(context: Context, mode: String, destination: Uri, bytes: ByteArray, now: Long = System.currentTimeMillis()): String {
        val resolver = context.contentResolver
        val granted = resolver.persistedUriPermissions.any {
            it.uri == destination && it.isWritePermission
        }
        // Runs after the owner revoked the grant stop here with a message that names the screen
        // where a new destination is chosen.
        if (!granted) {
            throw IllegalArgumentException(
                "ZimBiz OS no longer has access to the backup " +
                    "${if (mode == FOLDER) "folder" else "file"}. Choose it again in More \u2192 Backups.",
            )
        }
        return when (mode) {
            FOLDER -> {
                val treeId = DocumentsContract.getTreeDocumentId(destination)
                val existing = resolver.children(destination, treeId)
                val fileName = BackupRotation.fileName(now)
                // Same-day reruns reuse the existing document instead of creating a sibling, which
                // the provider might rename.
                val existingUri = existing[fileName]?.let {
                    DocumentsContract.buildDocumentUriUsingTree(destination, it)
                }
                val target = existingUri ?: DocumentsContract.createDocument(
                    resolver,
                    DocumentsContract.buildDocumentUriUsingTree(destination, treeId),
                    "application/octet-stream",
                    fileName,
                ) ?: throw IOException("Could not create a backup file in the chosen folder.")
                overwrite(resolver, target, bytes)
                verify(resolver, target, bytes.size)
                // Rotation happens AFTER the new file is proven; it considers the existing
                // automatic files plus the new one.
                val remaining = existing.keys.toList() + fileName
                // Only names found in the folder before this write are deleted, so the file just
                // written is never removed, and a failed delete leaves that file for a later run.
                BackupRotation.expired(remaining).forEach { name ->
                    existing[name]?.let {
                        runCatching {
                            DocumentsContract.deleteDocument(
                                resolver,
                                DocumentsContract.buildDocumentUriUsingTree(destination, it),
                            )
                        }
                    }
                }
                fileName
            }
            FILE -> {
                overwrite(resolver, destination, bytes)
                verify(resolver, destination, bytes.size)
                resolver.displayName(destination) ?: "backup file"
            }
            else -> throw IllegalArgumentException("Choose where automatic backups go in More \u2192 Backups.")
        }
    }

    private fun overwrite(resolver: ContentResolver, uri: Uri, bytes: ByteArray) {
        // "wt" truncates so a shorter backup leaves no stale tail; providers that reject it fall
        // back to plain "w".
        val stream = runCatching { resolver.openOutputStream(uri, "wt") }.getOrNull()
            ?: resolver.openOutputStream(uri, "w")
            ?: throw IllegalArgumentException("The backup location cannot be written.")
        stream.use { it.write(bytes) }
    }

    /**
     * Confirms the stored file starts with the `ZB01` header and has exactly the expected length.
     */
    private fun verify(resolver: ContentResolver, uri: Uri, size: Int) {
        val readBack = resolver.openInputStream(uri)
            ?.use { input ->
                val header = ByteArray(4)
                var read = 0
                // One read call may return fewer than four bytes, so it loops until the header is
                // full or the stream ends.
                while (read < 4) {
                    val count = input.read(header, read, 4 - read)
                    if (count < 0) break
                    read += count
                }
                var total = read.toLong()
                val block = ByteArray(64 * 1024)
                // The remaining bytes are counted in 64 KiB blocks rather than held in memory;
                // only the total length is kept.
                while (true) {
                    val count = input.read(block)
                    if (count < 0) break
                    total += count
                }
                (read == 4 && header.contentEquals("ZB01".toByteArray())) to total
            }
            ?: throw IOException("The backup could not be read back.")
        // A missing or wrong header, or any length other than the original byte count, fails the
        // run so the worker tries again.
        if (!readBack.first || readBack.second != size.toLong()) {
            throw IOException("The backup was not saved completely. It will be tried again.")
        }
    }

    /** DISPLAY_NAME → document id for the direct children that are automatic backups. */
    private fun ContentResolver.children(tree: Uri, parentId: String): MutableMap<String, String> {
        // Keys are display names; two children with the same name keep only the last id returned.
        val result = mutableMapOf<String, String>()
        query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a display name are skipped, since rotation works by name.
                val name = cursor.getString(1) ?: continue
                if (BackupRotation.isAutomatic(name)) result[name] = cursor.getString(0)
            }
        }
        return result
    }

    private fun ContentResolver.displayName(uri: Uri): String? =
        query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
}
