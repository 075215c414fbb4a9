/*
 * Reads and writes per-device settings in a Preferences DataStore and exposes them as a
 * DisplayPreferences flow, with a default for every missing key. The edit functions each change a
 * group of keys in one edit block. The auto-backup calls keep their own keys, and a successful
 * auto-backup also writes the lastBackup and backupDue keys that backupCompleted writes. schedule
 * keeps the reminder flag in step with a unique WorkManager job.
 */
package zw.co.zimbiz.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Per-device display preferences (DataStore-backed, not synced with the book). */
internal val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "display_preferences")

/**
 * These strings are the stored key names, so renaming one stops the flow reading values already
 * saved under the old name.
 */
internal val AUTO_BACKUP = booleanPreferencesKey("autoBackup")
internal val AUTO_MODE = stringPreferencesKey("autoBackupMode")
internal val AUTO_URI = stringPreferencesKey("autoBackupUri")
internal val AUTO_LABEL = stringPreferencesKey("autoBackupLabel")
internal val AUTO_SINCE = longPreferencesKey("autoBackupSince")
internal val AUTO_LAST = longPreferencesKey("autoBackupLast")
internal val AUTO_ERROR = stringPreferencesKey("autoBackupError")

/** Settings kept in the app's preference DataStore. */
@Singleton
class Preferences @Inject constructor(@ApplicationContext private val context: Context) {

    // A missing key maps to false, 0, an empty string or a paper width of 58, so a fresh install
    // emits all defaults.
    val flow: Flow<DisplayPreferences> = context.preferences.data.map { p ->
        DisplayPreferences(
            dark = p[booleanPreferencesKey("dark")] ?: false,
            large = p[booleanPreferencesKey("large")] ?: false,
            reminder = p[booleanPreferencesKey("reminder")] ?: false,
            backupDue = p[booleanPreferencesKey("backupDue")] ?: false,
            biometric = p[booleanPreferencesKey("biometric")] ?: false,
            lastBackup = p[longPreferencesKey("lastBackup")] ?: 0L,
            printerName = p[stringPreferencesKey("printerName")] ?: "",
            printerAddress = p[stringPreferencesKey("printerAddress")] ?: "",
            paperWidth = p[intPreferencesKey("paperWidth")] ?: 58,
            autoPrint = p[booleanPreferencesKey("autoPrint")] ?: false,
            cutPaper = p[booleanPreferencesKey("cutPaper")] ?: false,
            autoBackup = p[AUTO_BACKUP] ?: false,
            autoBackupMode = p[AUTO_MODE] ?: "",
            autoBackupUri = p[AUTO_URI] ?: "",
            autoBackupLabel = p[AUTO_LABEL] ?: "",
            autoBackupSince = p[AUTO_SINCE] ?: 0L,
            autoBackupLast = p[AUTO_LAST] ?: 0L,
            autoBackupError = p[AUTO_ERROR] ?: "",
        )
    }

    // This takes the first emission, which is the values stored at the moment of the call.
    suspend fun current(): DisplayPreferences = flow.first()

    suspend fun setPrinter(name: String, address: String) {
        // Name and address are written in one edit, so readers never see one without the other.
        context.preferences.edit { it[stringPreferencesKey("printerName")] = name; it[stringPreferencesKey("printerAddress")] = address }
    }
    suspend fun setPaperWidth(millimetres: Int) { context.preferences.edit { it[intPreferencesKey("paperWidth")] = millimetres } }

    suspend fun setAutoBackup(mode: String, uri: String, label: String) { context.preferences.edit {
        it[AUTO_BACKUP] = true; it[AUTO_MODE] = mode; it[AUTO_URI] = uri; it[AUTO_LABEL] = label
        // Since is set to now and last to 0, so a new setup starts with no successful run and no
        // error.
        it[AUTO_SINCE] = System.currentTimeMillis(); it[AUTO_LAST] = 0L; it[AUTO_ERROR] = ""
    } }
    suspend fun stopAutoBackup() { context.preferences.edit {
        // Mode, since and last are left as they were. Only the flag, target and error are cleared.
        it[AUTO_BACKUP] = false; it[AUTO_URI] = ""; it[AUTO_LABEL] = ""; it[AUTO_ERROR] = ""
    } }
    // A null error means the backup succeeded.
    suspend fun autoBackupResult(error: String?) { context.preferences.edit {
        if (error == null) {
            val now = System.currentTimeMillis(); it[AUTO_LAST] = now; it[AUTO_ERROR] = ""
            /* A good backup anywhere restarts the manual reminder clock too. */
            it[longPreferencesKey("lastBackup")] = now
            it[booleanPreferencesKey("backupDue")] = false
        } else it[AUTO_ERROR] = error
    } }

    suspend fun backupCompleted() { context.preferences.edit {
        it[longPreferencesKey("lastBackup")] = System.currentTimeMillis()
        it[booleanPreferencesKey("backupDue")] = false
    } }

    // The key is built from the raw name, so it must match a name read in flow, such as "dark", to
    // show up there.
    suspend fun set(key: String, value: Boolean) { context.preferences.edit { it[booleanPreferencesKey(key)] = value } }

    /** Stores the reminder flag and enqueues or cancels the daily reminder worker. */
    suspend fun schedule(enabled: Boolean) {
        set("reminder", enabled)
        // The reminder flag is stored before the job is enqueued or cancelled.
        val wm = WorkManager.getInstance(context)
        // UPDATE keeps a single job under "backup-reminder", so enabling twice does not add a
        // second daily job.
        if (enabled) wm.enqueueUniquePeriodicWork(
            "backup-reminder", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(BackupReminderWorker::class.java, 1L, TimeUnit.DAYS).build(),
        ) else wm.cancelUniqueWork("backup-reminder")
    }
}
