/*
 * Runs one scheduled backup pass: it gets its dependencies from the Hilt application entry point,
 * reads the settings, loads the stored passphrase, snapshots the book and checks the subscription.
 * It then encrypts the book and writes it to the chosen folder or file. Each failure, and the
 * paused state, is stored through autoBackupResult; a successful write clears it with null. A
 * moved target fails for good, while other I/O errors are retried for a few runs.
 */
package zw.co.zimbiz.core.data

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import zw.co.zimbiz.BuildConfig
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.export.Backups

/** Writes the encrypted book to a user-chosen folder or backup file. */
class AutoBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val deps = EntryPointAccessors.fromApplication(
            applicationContext,
            AutoBackupDependencies::class.java,
        )
        val preferences = deps.preferences()
        val settings = preferences.current()
        // A disabled or unset target reports success, so WorkManager does not reschedule the work.
        if (!settings.autoBackup || settings.autoBackupUri.isBlank()) return Result.success()
        return try {
            // A missing or blank passphrase throws IllegalArgumentException. The generic catch
            // stores its message and fails without retrying.
            val passphrase = deps.secure().get(AutoBackup.PASSPHRASE_KEY)
                ?.takeIf(String::isNotBlank)
                ?: throw IllegalArgumentException(
                    "The automatic backup passphrase is missing. Set automatic backups up again in More → Backups.",
                )
            val book = deps.repository().snapshot()
            // With no business in the snapshot there is nothing to back up, so this counts as
            // success.
            val business = book.business ?: return Result.success()
            if (!Entitlements.allows(business, Feature.SCHEDULED_BACKUP)) {
                preferences.autoBackupResult(
                    "Automatic backups are paused until the subscription is renewed. Manual backups still work.",
                )
                return Result.success()
            }
            val encrypted = Backups.encrypt(
                applicationContext,
                Backups.book(book, deps.secure(), BuildConfig.VERSION_NAME),
                passphrase,
            )
            AutoBackup.write(
                applicationContext,
                settings.autoBackupMode,
                Uri.parse(settings.autoBackupUri),
                encrypted,
            )
            preferences.autoBackupResult(null)
            Result.success()
        } catch (exception: FileNotFoundException) {
            preferences.autoBackupResult(
                "The backup ${if (settings.autoBackupMode == AutoBackup.FOLDER) "folder" else "file"} was moved or deleted. Choose it again in More → Backups.",
            )
            Result.failure()
        } catch (exception: IOException) {
            preferences.autoBackupResult(
                exception.message ?: "The backup could not be saved. It will be tried again.",
            )
            // runAttemptCount starts at 0, so runs 0, 1 and 2 retry and run 3 fails, giving at
            // most four runs.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } catch (exception: CancellationException) {
            // This is rethrown ahead of the generic catch, so a stopped worker is not stored as a
            // failed backup.
            throw exception
        } catch (exception: Exception) {
            preferences.autoBackupResult(exception.message ?: "Automatic backup failed.")
            Result.failure()
        }
    }
}
