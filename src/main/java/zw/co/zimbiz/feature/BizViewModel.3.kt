package zw.co.zimbiz.feature

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import zw.co.zimbiz.core.data.Repository
import zw.co.zimbiz.core.domain.CashLedger
import zw.co.zimbiz.core.export.BluetoothPrinter
import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.security.SecureSettings

class BizViewModel(application: Application) : ViewModel() {
    private val repository = Repository(application)

    val display = repository.display
    private val secure = SecureSettings(application)
    val loaded = MutableStateFlow(false)
    val book = repository.book
    // Only one print job is sent at a time, so the bytes of two jobs never mix.
    private val printerLock = Mutex()
    val message = MutableStateFlow<String?>(null)

    /** Bumped after every change that was saved. */
    val successRevision = MutableStateFlow(0L)
    val busy = MutableStateFlow(false)
    val user = MutableStateFlow<LocalUser?>(null)
    /**
     * Conflated, so only the newest draft waits to be written; a burst of edits costs one write
     * per drain, and older drafts are dropped rather than queued.
     */
    private val draftWrites = Channel<Pair<String, CheckoutDraft>>(
        Channel.CONFLATED
    )

    init {
        viewModelScope.launch {
            // The single consumer stores drafts one at a time in send order, so an older draft can
            // never overwrite a newer one.
            for ((userId, draft) in draftWrites) {
                secure.putCheckoutDraft(userId, Json.encodeToString(draft))
            }
        }
        viewModelScope.launch {
            // Loaded turns true only once the repository reports its migration finished, so
            // screens do not read the book before that.
            repository.migrated.first()
            loaded.value = true
        }
    }

    /** Bytes are built once, off the main thread, then sent to the chosen printer. */
    private fun sendToPrinter(context: Context, what: String, bytes: () -> ByteArray) {
        val address = display.value.printerAddress
        if (address.isBlank()) {
            message.value = "Choose a receipt printer in More → Printer first."
            return
        }
        val appContext = context.applicationContext
        viewModelScope.launch {
            printerLock.withLock {
                printing.value = "Printing $what…"
                try {
                    val data = withContext(Dispatchers.Default) { bytes() }
                    BluetoothPrinter.send(appContext, address, data)
                    printing.value = "Printed $what"
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    printing.value = null
                    // Never swallows a printer fault into a silent no-op.
                    message.value = error.message
                        ?: "Printing failed. Check the printer and try again."
                }
            }
        }
    }

    fun saveCheckout(draft: CheckoutDraft) {
        val id = user.value?.id ?: return
        draftWrites.trySend(id to draft)
    }

    /**
     * False when nobody is unlocked or the user is missing from the book; an active owner holds
     * every permission.
     */
    fun can(permission: String) = book.value.users
        .firstOrNull { it.id == user.value?.id }
        ?.let { it.active && (it.owner || permission in it.permissions) } == true

    private fun check(permission: String) = require(can(permission)) { "Owner permission required: $permission" }

    fun run(block: suspend () -> Unit) {
        // A second call while one block is running is dropped, not queued; busy is set before
        // launching so a quick double tap cannot start two blocks.
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            // runCatching turns any failure, including a failed permission check or a wrong PIN,
            // into the user-facing message.
            runCatching {
                block()
            }.onFailure {
                message.value = it.message
            }.also {
                busy.value = false
                repository.flushNow()
            }
        }
    }

    suspend fun change(
        permission: String,
        action: String,
        reason: String = "",
        value: (Book) -> Book,
    ) {
        check(permission)
        val actor = requireNotNull(user.value)
        // The check above can pass on a stale book, so permission is checked again against the
        // book being changed inside mutate.
        repository.mutate { old ->
            // The signed-in snapshot is not authority after suspension or role loss.
            val current = old.users.firstOrNull { it.id == actor.id }
            require(
                current?.active == true &&
                    (current.owner || permission in current.permissions),
            ) { "Permission changed. Unlock again." }
            // The ledger is posted from the old and new books before the audit entry is added, so
            // the audit records the change that was actually stored.
            val posted = CashLedger.post(old, value(old), current)
            posted.copy(
                audit = posted.audit + Audit(
                    action = action,
                    reason = reason,
                    actor = actor.name,
                    actorId = actor.id,
                ),
            )
        }
        // Only reached when mutate returned normally, so failed changes never bump the revision.
        message.value = "$action saved"
        successRevision.value += 1
    }

    fun unlock(id: String, pin: String) = run {
        require(secure.pinDelay() == 0L) { "Too many attempts. Wait 30 seconds." }
        val candidate = book.value.users.first { it.id == id }
        // A suspended account cannot open the doors, whatever the PIN is.
        require(candidate.active) { "This staff account is suspended. Ask the owner to reactivate it." }
        // A PIN held in secure settings takes priority over the hash stored in the book.
        val secret = secure["pin.$id"] ?: candidate.pinHash
        // An empty secret means no PIN is set, so the user is let in without checking the entry.
        if (secret.isEmpty()) {
            secure.clearPinFailures()
            user.value = candidate
            return@run
        }
        // PIN verification runs on the default dispatcher so hashing does not block the main
        // thread.
        val valid = withContext(Dispatchers.Default) { verifyPin(pin, secret) }
        if (valid) {
            secure.clearPinFailures()
            user.value = candidate
        } else {
            secure.failedPin()
            error("Incorrect PIN")
        }
    }

    fun lock() {
        user.value = null
    }

}
