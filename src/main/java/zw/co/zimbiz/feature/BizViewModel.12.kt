package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.data.AutoBackup
import zw.co.zimbiz.core.data.Preferences
import zw.co.zimbiz.core.domain.BackupRotation
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature

// Members used here but declared elsewhere in the class:
//   val display: StateFlow<DisplayPreferences>
//   val book: StateFlow<Book>
//   val message: MutableStateFlow<String>
//   fun check(permission: String)
//   fun run(block: suspend () -> Unit)
//   suspend fun change(permission: String, action: String, reason: String (has a default), function: (Book) -> Book)
class BizViewModel(private val preferences: Preferences) : ViewModel() {

    fun startAutoBackup(context: Context, destination: Uri, mode: String, passphrase: String, confirmation: String) = run {
        check("backup")
        // This throws if no business is active.
        val active = book.value.business!!
        require(Entitlements.allows(active, Feature.SCHEDULED_BACKUP)) { "Automatic backups need the Business plan. Manual backups still work." }
        // The passphrase is checked against the confirmation before anything is written.
        val safe = BackupRotation.passphrase(passphrase, confirmation)
        // The application context is used so the background work does not hold on to the calling
        // screen.
        val app = context.applicationContext
        // The first backup is written before any setting changes, so if it throws, the old folder
        // grant and saved preferences stay as they were.
        val first = withContext(Dispatchers.IO) { writeBackup(app, destination, mode) }
        val previous = display.value.autoBackupUri
        // Drop the access grant of the old folder when switching to a new one.
        if (previous.isNotBlank() && previous != destination.toString()) AutoBackup.releaseAccess(app, previous)
        withContext(Dispatchers.IO) { storePassphrase(safe) }
        preferences.setAutoBackup(mode, destination.toString(), first)
        AutoBackup.schedule(app)
        // Also run one backup right away.
        AutoBackup.runNow(app)
        // The identity function leaves the book unchanged and only records the action.
        change("backup", "Automatic backups turned on", "Daily to $first") { it }
    }

    fun autoBackupNow(context: Context) = run {
        check("backup")
        require(display.value.autoBackup) { "Turn on automatic backups first." }
        AutoBackup.runNow(context.applicationContext)
        message.value = "Backing up now. The result appears here in a moment."
    }

    fun stopAutoBackup(context: Context) = run {
        check("backup")
        val app = context.applicationContext
        // Scheduled work is cancelled before the folder access is released, so no later run uses a
        // folder it can no longer reach.
        AutoBackup.cancel(app)
        AutoBackup.releaseAccess(app, display.value.autoBackupUri)
        withContext(Dispatchers.IO) { clearAutoBackupState() }
        preferences.stopAutoBackup()
        change("backup", "Automatic backups turned off") { it }
    }

    suspend fun backupFinished() {
        preferences.backupCompleted()
        change("backup", "Encrypted backup created") { it }
    }
}
