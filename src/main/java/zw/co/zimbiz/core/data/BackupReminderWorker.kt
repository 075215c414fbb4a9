/*
 * Sets the backupDue flag to true in the app's preferences DataStore and always reports success.
 */
package zw.co.zimbiz.core.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Marks a backup as due in the app preferences. */
class BackupReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // The key is built from a string literal on every run, so it must match the name used
        // wherever the flag is read.
        applicationContext.preferences.edit { it[booleanPreferencesKey("backupDue")] = true }
        return Result.success()
    }
}
