/*
 * Holds the shop's book and the signed-in user for the screens, and turns user actions into
 * checked writes through the repository. Most actions return at once through the member run, which
 * allows one job at a time and shows any failure in message. Book edits go through change, which
 * checks the permission again inside the repository mutate, applies the edit, posts cash and adds
 * an audit entry. Basket saves and stock counts are queued on channels and applied in order by two
 * loops started in init. Print jobs are serialised by a mutex. Every permission check reads user,
 * so lock and sign-out stop further changes at once.
 */
package zw.co.zimbiz.feature

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import zw.co.zimbiz.BuildConfig
import zw.co.zimbiz.billing.Entitlement
import zw.co.zimbiz.billing.SubscriptionOffer
import zw.co.zimbiz.billing.Subscriptions
import zw.co.zimbiz.core.data.AutoBackup
import zw.co.zimbiz.core.data.DisplayPreferences
import zw.co.zimbiz.core.data.Preferences
import zw.co.zimbiz.core.data.Repository
import zw.co.zimbiz.core.domain.BackupRotation
import zw.co.zimbiz.core.domain.CashLedger
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.domain.FiscalOutbox
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.Plans
import zw.co.zimbiz.core.domain.Pos
import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.export.Attachments
import zw.co.zimbiz.core.export.BackupArchive
import zw.co.zimbiz.core.export.Backups
import zw.co.zimbiz.core.export.BluetoothPrinter
import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.export.CustomerMessages
import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.export.EscPos
import zw.co.zimbiz.core.export.LogoImage
import zw.co.zimbiz.core.export.Raster
import zw.co.zimbiz.core.export.ThermalReceipt
import zw.co.zimbiz.core.export.WhatsApp
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.export.readLimited
import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Branding
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.Supplier
import zw.co.zimbiz.core.model.SupplierQuote
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.core.security.Crypto
import zw.co.zimbiz.core.security.LicenceVerifier
import zw.co.zimbiz.core.security.SecureSettings
import zw.co.zimbiz.feature.settings.encryptBackup
import zw.co.zimbiz.feature.settings.writeEncryptedBackup
import zw.co.zimbiz.feature.settings.writeFullExport
import zw.co.zimbiz.feature.settings.writeInventory

/**
 * Snapshot of screen state. The defaults describe the moment before anything loads: an empty book,
 * no signed-in user, loading true and the network assumed online.
 */
data class Ui(
    val book: Book = Book(),
    val currentUser: LocalUser? = null,
    val loading: Boolean = true,
    val isWorking: Boolean = false,
    val error: String? = null,
    val subscriptionMessage: String? = null,
    val rateReviewDue: Boolean = false,
    val rateUpdateSuggested: Boolean = false,
    val isOnline: Boolean = true
)

/**
 * Hilt injects the repository, the secure store, preferences and subscriptions. Every book write
 * below goes through the repository's mutate or replace.
 */
@HiltViewModel
class BizViewModel @Inject constructor(
    internal val repository: Repository,
    internal val secure: SecureSettings,
    private val preferences: Preferences,
    val subscriptions: Subscriptions,
) : ViewModel() {
    /** Printing and display preferences, kept current for synchronous reads. */
    val display: StateFlow<DisplayPreferences> = preferences.flow.stateIn(viewModelScope, SharingStarted.Eagerly, DisplayPreferences())
    /**
     * Status text for the current print job. It is set to "Printing …" when the job starts, to
     * "Printed …" on success and to null on failure; the error itself goes to message.
     */
    val printing = MutableStateFlow<String?>(null)
    // Only one print job is sent at a time, so the bytes of two jobs never mix.
    private val printerLock = Mutex()
    /**
     * Stays false until the repository emits its first book, so screens can tell the placeholder
     * empty Book() of the flow below from a real empty book.
     */
    val loaded = MutableStateFlow(false)
    /**
     * Collected eagerly in the view-model scope, so every action can read book.value
     * synchronously. It holds an empty Book() until the first emission.
     */
    val book = repository.book.onEach { loaded.value = true }.stateIn(viewModelScope, SharingStarted.Eagerly, Book())
    /**
     * One-line feedback for the user. It is set to "<action> saved" after a change, or to the
     * error of a failed action, queued write, print or store request.
     */
    val message = MutableStateFlow<String?>(null)

    /** Bumped after every change that was saved. */
    val successRevision = MutableStateFlow(0L)
    /**
     * Guard flag for run. While it is true, further run calls are dropped, so a double tap cannot
     * start the same action twice.
     */
    val busy = MutableStateFlow(false)
    /**
     * The signed-in user, or null when locked. Every permission check reads it, so clearing it in
     * lock, signOut or resetDemo stops further changes at once.
     */
    val user = MutableStateFlow<LocalUser?>(null)
    /**
     * The buffer is unlimited, so saveCheckout never suspends or drops a basket. The consumer in
     * init applies the queued pairs of user id and draft strictly in send order.
     */
    private val draftWrites = Channel<Pair<String, CheckoutDraft>>(Channel.UNLIMITED)
    /**
     * Each entry is actor id, item and quantity, applied in queue order by the consumer below.
     */
    // Pending stock-take tallies: user id, product id, counted quantity.
    private val countWrites = Channel<Triple<String, String, String>>(Channel.UNLIMITED)
    val subscriptionOffers = MutableStateFlow<List<SubscriptionOffer>>(emptyList())
    /**
     * Status text for store requests. It is cleared when offers are reloaded and set for missing
     * offers or restore results.
     */
    val purchaseStatus = MutableStateFlow<String?>(null)
    /**
     * Guard for storeTask, like busy for run, so only one purchase or restore is in flight at a
     * time.
     */
    val purchasing = MutableStateFlow(false)
    init {
        // Queued basket saves are applied one after another; a draft already sold or parked is left alone.
        viewModelScope.launch {
            // The loop runs for the life of the view model. Each draft is its own mutate, so a
            // failing one is reported and the next queued draft is still applied.
            for ((actor, checkout) in draftWrites) {
                try {
                    // The actor is looked up again in the current book instead of being trusted
                    // from send time. A user suspended or stripped of "sales" after queueing
                    // therefore no longer saves a basket.
                    repository.mutate { current ->
                        val business = current.business
                        val actorUser = current.users.firstOrNull { it.id == actor }
                        if (business == null) {
                            current
                        } else if (actorUser != null && actorUser.active && (actorUser.owner || "sales" in actorUser.permissions)) {
                            // A late write for a basket that was already sold or parked would
                            // otherwise come back as an open checkout. The checkouts map is keyed
                            // by user id, so adding the pair replaces that user's previous draft.
                            if (current.sales.any { it.id == checkout.id } || business.parked.any { it.draft.id == checkout.id }) current
                            else current.copy(business = business.copy(checkouts = business.checkouts + (actor to checkout)))
                        } else {
                            current
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so clearing the view model ends the loop instead
                    // of being reported as a failed save.
                    throw e
                } catch (e: Exception) {
                    message.value = "Basket could not be saved. Keep this screen open and try again."
                }
            }
        }
        // Queued stock counts are only recorded while a stock take is open.
        viewModelScope.launch {
            for ((actor, item, quantity) in countWrites) {
                try {
                    repository.mutate { current ->
                        val actorUser = current.users.firstOrNull { it.id == actor }
                        // The count needs an active user with the right and an open stock take. If
                        // either is missing, the count is dropped without a message and the book
                        // stays as it was.
                        if (actorUser != null && actorUser.active && (actorUser.owner || "inventory" in actorUser.permissions) && current.business?.stockTake != null) {
                            StockControl.record(current, item, quantity)
                        } else {
                            current
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IllegalArgumentException) {
                    // An IllegalArgumentException from StockControl.record carries a message meant
                    // for the user, so it is shown as is. Other failures get the generic text.
                    message.value = e.message ?: "Count could not be saved"
                } catch (e: Exception) {
                    message.value = "Count could not be saved. Try again."
                }
            }
        }
    }

    /**
     * Like the other "= run" actions, this goes through the member run below. It returns at once,
     * and any thrown message lands in message.
     */
    fun preference(key: String, value: Boolean) = run {
        // This is the member check, not the standard one: it throws IllegalArgumentException
        // unless the signed-in user holds the permission. The "sync" key needs "messaging"; every
        // other key needs "settings".
        check(if (key == "sync") "messaging" else "settings")
        // Biometric additionally requires the signed-in user be an owner.
        if (key == "biometric") {
            require(book.value.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can enable owner biometric access" }
        }
        // Entitlement is only checked when a scheduled delivery is switched on. Switching it off
        // needs no plan.
        if (value && (key == "scheduled_report" || key == "scheduled_backup")) {
            val business = book.value.business ?: throw IllegalArgumentException("Set up the business before scheduled delivery")
            val feature = if (key == "scheduled_report") Feature.SCHEDULED_REPORT else Feature.SCHEDULED_BACKUP
            if (!Entitlements.allows(business, feature)) throw IllegalArgumentException("Business plan required for scheduled delivery")
        }
        preferences.set(key, value)
    }
    /**
     * Needs "backup" permission. Turning reminders on also needs the scheduled-backup feature on
     * the current plan, while turning them off only calls preferences.schedule(false).
     */
    fun reminders(enabled: Boolean) = run { check("backup"); if (enabled) { val business = book.value.business!!; require(Entitlements.allows(business, Feature.SCHEDULED_BACKUP), { "Business plan required for scheduled backup reminders" }) }; preferences.schedule(enabled) }

    /**
     * Signs in the first owner in the book when the biometric preference is on. With no owner, or
     * with the preference off, the user is left unchanged.
     */
    fun biometricUnlock() {
        val owner = book.value.users.firstOrNull { it.owner }
        if (display.value.biometric && owner != null) user.value = owner
    }

    /** Remember the chosen thermal printer. */
    fun choosePrinter(device: BluetoothPrinter.Device) = run {
        // Only the printer's name and address are stored. The status line confirms the choice, and
        // later print jobs read the address from display.
        check("settings")
        preferences.setPrinter(device.name, device.address)
        printing.value = "Printer selected: ${device.name}"
    }

    /** Switch between 58 mm and 80 mm paper. */
    fun paperWidth(millimetres: Int) = run {
        check("settings")
        // Only 58 and 80 are accepted. Any other width throws, run shows the message, and the
        // stored width stays as it was.
        require(millimetres in setOf(58, 80)) { "Choose 58 mm or 80 mm paper" }
        preferences.setPaperWidth(millimetres)
    }

    fun printReceipt(context: Context, saleId: String, copy: Boolean) {
        // An unknown sale id returns with no message. Either "sales" or "reports" permission is
        // enough to print.
        val sale = book.value.sales.firstOrNull { it.id == saleId } ?: return
        if (!can("sales") &&!can("reports")) {
            message.value = "Ask the owner for sales access to print receipts."; return
        }
        // Display and book are read here, at the tap, so the bytes built later off the main thread
        // describe this moment, even if the flows change while the job waits behind another.
        val display = display.value
        val book = book.value
        // The lambda captures only the application context for the logo lookup, because it may run
        // later, after the print lock is free.
        val appContext = context.applicationContext
        sendToPrinter(context, "receipt ${sale.number}") {
            EscPos.encode(
                ThermalReceipt.sale(book, sale, ThermalReceipt.columns(display.paperWidth), copy),
                cutPaper = display.cutPaper,
                logo = receiptLogo(appContext, book.business, display.paperWidth),
            )
        }
    }

    /** Print a sample receipt for a business, to preview its branding. */
    fun printSampleReceipt(context: Context, business: Business) {
        val display = display.value
        val appContext = context.applicationContext
        // Brand.sample builds a book and a sale for the given business, so the preview shows that
        // business's branding and logo setting rather than the saved business.
        val (book, sale) = Brand.sample(business)
        sendToPrinter(context, "sample receipt") {
            EscPos.encode(
                ThermalReceipt.sale(book, sale, ThermalReceipt.columns(display.paperWidth)),
                cutPaper = display.cutPaper,
                logo = receiptLogo(appContext, business, display.paperWidth),
            )
        }
    }

    /** Preview a sample invoice for a business. */
    fun previewSampleInvoice(context: Context, business: Business) = run {
        zw.co.zimbiz.feature.previewSampleInvoice(business, context)
    }

    /** The printable logo for a receipt — null unless the brand has it on and a logo is set. */
    private fun receiptLogo(context: Context, style: Business?, paperMm: Int): Raster? {
        // A missing business or a brand with logos off gives null. A failure to load or rasterise
        // the logo also gives null through runCatching, so the receipt still prints, without a
        // logo.
        val business = style ?: return null
        if (business.brand?.logoOnReceipts != true) return null
        return runCatching { LogoImage.raster(context, business.logo, paperMm) }.getOrNull()
    }

    /** Open a WhatsApp chat with a customer and the sale's receipt summary. */
    fun sendReceipt(context: Context, saleId: String) {
        val sale = book.value.sales.firstOrNull { it.id == saleId } ?: return
        // The same rule as printing applies: "sales" or "reports" permission.
        if (!can("sales") &&!can("reports")) {
            message.value = "Ask the owner for sales access to send receipts."; return
        }
        // A sale with no matching customer passes a null phone to WhatsApp.send.
        val customer = book.value.customers.firstOrNull { it.id == sale.customerId }
        WhatsApp.send(
            context,
            customer?.phone,
            CustomerMessages.receipt(book.value, sale),
            "Send receipt ${sale.number}",
        )
    }

    /** Open a WhatsApp chat with a customer: a debt reminder or a statement. */
    fun sendCustomerMessage(context: Context, customerId: String, reminder: Boolean) = run {
        // first throws for an unknown customer id, and run turns that into a message.
        val customer = book.value.customers.first { it.id == customerId }
        val text = if (reminder) CustomerMessages.reminder(book.value, customer)
                   else CustomerMessages.statement(book.value, customer)
        val activity = if (reminder) "Payment reminder prepared" else "Customer statement prepared"
        // Only a reminder stamps reminded; a statement is still recorded as activity but
        // leaves the book unchanged.
        change("debts", activity, customer.name) { current ->
            if (reminder)
                current.copy(customers = current.customers.map {
                    if (it.id == customer.id)
                        it.copy(reminded = System.currentTimeMillis())
                    else
                        it
                })
            else
                current
        }
        // The chat opens only after change returns. A missing "debts" permission throws first, so
        // no chat opens and nothing is recorded.
        WhatsApp.send(
            context,
            customer.phone,
            text,
            if (reminder) "Send reminder to ${customer.name}" else "Send statement to ${customer.name}",
        )
    }

    /** Print a short test page on the thermal printer. */
    fun printTestPage(context: Context) {
        // The test page carries no logo. A missing business gives an empty name through orEmpty.
        val display = display.value
        sendToPrinter(context, "test page") {
            EscPos.encode(
                ThermalReceipt.testPage(book.value.business?.name.orEmpty(),
                    display.printerName, ThermalReceipt.columns(display.paperWidth)),
                cutPaper = display.cutPaper,
            )
        }
    }

    /** Bytes are built once, off the main thread, then sent to the chosen printer. */
    private fun sendToPrinter(context: Context, what: String, bytes: () -> ByteArray) {
        // The printer address is checked before launching, so a missing printer gives an immediate
        // message and nothing is queued.
        val address = display.value.printerAddress
        if (address.isBlank()) {
            message.value = "Choose a receipt printer in More → Printer first."
            return
        }
        val appContext = context.applicationContext
        viewModelScope.launch {
            // withLock makes later jobs wait until this one finishes. The lock is fair, so jobs
            // print in the order they started waiting.
            printerLock.withLock {
                printing.value = "Printing $what…"
                try {
                    // Encoding, including any logo rasterising, runs on Default, and the Bluetooth
                    // send runs on IO. Both happen inside the lock.
                    val data = withContext(Dispatchers.Default) { bytes() }
                    withContext(Dispatchers.IO) { BluetoothPrinter.send(appContext, address, data) }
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
        // With no signed-in user the draft is dropped. trySend on the unlimited channel succeeds
        // while the channel is open, and the consumer checks permission again at write time.
        val id = user.value?.id ?: return
        draftWrites.trySend(id to draft)
    }

    /**
     * Looks up the signed-in user in the current book rather than using the stored snapshot, so
     * suspensions and permission edits apply at once. No user, or an unknown one, gives null,
     * which == true turns into false; an inactive owner also gets false.
     */
    fun can(permission: String) = book.value.users
        .firstOrNull { it.id == user.value?.id }
        ?.let { it.active && (it.owner || permission in it.permissions) } == true

    /**
     * Inside this class this member is used instead of the standard check. It fails with
     * IllegalArgumentException through require, and the message names the missing permission.
     */
    internal fun check(permission: String) = require(can(permission)) { "Owner permission required: $permission" }

    /**
     * This member is also used instead of the standard run for every "= run { … }" action here, so
     * those return Unit at once and work in the view-model scope. Any exception from the block,
     * including a failed require, becomes message. busy is cleared afterwards in both cases.
     */
    fun run(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            runCatching {
                block()
            }.onFailure {
                message.value = it.message
            }.also {
                busy.value = false
            }
        }
    }

    suspend fun change(
        permission: String,
        action: String,
        reason: String = "",
        value: (Book) -> Book,
    ) {
        // This first check reads book.value and fails before any mutate. The check inside mutate
        // is the one made against the book that is actually being changed.
        check(permission)
        // Throws if the user locked between the check and this line.
        val actor = requireNotNull(user.value)
        repository.mutate { old ->
            // The signed-in snapshot is not authority after suspension or role loss.
            val current = old.users.firstOrNull { it.id == actor.id }
            require(
                current?.active == true &&
                    (current.owner || permission in current.permissions),
            ) { "Permission changed. Unlock again." }
            // value runs on the same old book the permission was checked against. CashLedger.post
            // gets the old book, the new book and the acting user before the audit entry is added,
            // so a throw from either aborts the whole mutate.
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
        // Reached only if mutate returned. A failed change shows its own error through run, and
        // the revision counter is not bumped.
        message.value = "$action saved"
        successRevision.value += 1
    }

    fun unlock(id: String, pin: String) = run {
        // Checked before the user lookup, so no attempt is counted while a delay is pending.
        require(secure.pinDelay() == 0L) { "Too many attempts. Wait 30 seconds." }
        val candidate = book.value.users.first { it.id == id }
        // A suspended account cannot open the doors, whatever the PIN is.
        require(candidate.active) { "This staff account is suspended. Ask the owner to reactivate it." }
        // The secure-store entry wins over the pinHash kept in the book. An empty result means no
        // PIN is set.
        val secret = secure["pin.$id"] ?: candidate.pinHash
        // With no PIN the account opens without looking at the entered pin, and the failure
        // counter is reset.
        if (secret.isEmpty()) {
            secure.clearPinFailures()
            user.value = candidate
            return@run
        }
        // Verification runs on Default. A wrong PIN is recorded as a failure in the secure store
        // before the throw, so run shows "Incorrect PIN".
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

    fun onboard(business: Business, pin: String) = run {
        // A blank business or owner name and an already set-up business all give the same message.
        if (book.value.business != null || business.name.isBlank() || business.owner.isBlank()) throw IllegalArgumentException("Enter business and owner names")
        Validation.currency(business.currency)
        Validation.rate(business.rate, business.dual)
        val owner = LocalUser(name = business.owner, owner = true)
        // The PIN hash goes to the secure store under "pin.<owner id>", not into the book. A blank
        // pin leaves no entry, so unlock falls back to the owner's pinHash.
        if (pin.isNotBlank()) secure.put("pin." + owner.id, withContext(Dispatchers.Default) { hashPin(pin) })
        var next = Book(business = business, users = listOf(owner))
        if (business.demo) {
            // Demo data: two products with opening stock, one customer and a sale dated a day back.
            val oil = Product(name = "DEMO • Cooking oil 2L", category = "Groceries", cost = "3.20", price = "4.50", quantity = "24")
            val maize = Product(name = "DEMO • Maize meal 10kg", category = "Groceries", cost = "5.00", price = "7.50", quantity = "4")
            val customer = Customer(name = "DEMO • Tariro", phone = "0000000000")
            next = next.copy(
                products = listOf(oil, maize),
                customers = listOf(customer),
                movements = listOf(oil, maize).map { Movement(productId = it.id, delta = it.quantity, reason = "Demo opening stock") },
            )
            // Rules.checkout sells two units of oil to the demo customer with one Cash payment of
            // "5". The time shift then applies to every sale in that book, which here is only the
            // demo sale.
            next = Rules.checkout(next, listOf(CartItem(oil.id, "2")), "USD", listOf(Payment("Cash", "5")), customer.id, owner.name, "Fictional demo sale", null)
                .let { demo -> demo.copy(sales = demo.sales.map { it.copy(time = System.currentTimeMillis() - 86_400_000L) }) }
        }
        // The book is built outside mutate, so mutate checks again that no business appeared in
        // the meantime, then replaces the whole book with the new one.
        repository.mutate { current ->
            if (current.business != null) throw IllegalArgumentException("This device already has a business")
            next
        }
        // The owner is signed in only after the book is stored.
        user.value = owner
    }

    fun product(p: Product) = run { saveProduct(p) }

    /**
     * Permission is checked before the file is copied. The copy happens on IO, and only the stored
     * name goes into the book.
     */
    fun logo(context: Context, uri: Uri) = run {
        check("settings")
        val name = withContext(Dispatchers.IO) { importAttachment(context, uri) }
        // business!! throws when no business exists, and run shows that as a message.
        change("settings", "Business logo changed") { it.copy(business = it.business!!.copy(logo = name)) }
    }

    fun removeLogo() = run { change("settings", "Business logo removed") { it.copy(business = it.business!!.copy(logo = null)) } }

    fun brand(branding: Branding) = run { changeBranding(branding) }

    /**
     * "inventory" is checked before the image is copied, and saveProduct checks it again inside
     * the mutate.
     */
    fun attachProduct(context: Context, product: Product, uri: Uri) = run {
        check("inventory")
        val name = withContext(Dispatchers.IO) { importAttachment(context, uri) }
        saveProduct(product.copy(image = name))
    }

    /**
     * saveProductBook receives this view model so it can run the "prices" check against the
     * signed-in user inside the mutate.
     */
    private suspend fun saveProduct(p: Product) = change("inventory", "Product updated") { old -> saveProductBook(p, this, old) }

    private fun saveProductBook(product: Product, model: BizViewModel, old: Book): Book {
        Validation.product(product)
        // A blank name, or a negative cost, price or threshold, is refused. dec parses the decimal
        // strings.
        if (product.name.isBlank() || dec(product.cost).signum() < 0 ||
            dec(product.price).signum() < 0 || dec(product.threshold).signum() < 0)
            throw IllegalArgumentException("Check name and prices")

        val existing = old.products.find { p -> p.id == product.id }

        // compareTo ignores scale, so "5" and "5.00" count as the same quantity. This rule keeps
        // delta below at zero for an existing product, leaving stock changes to adjust and the
        // stock-take functions.
        require(existing == null || dec(existing.quantity).compareTo(dec(product.quantity)) == 0) {
            "Use Stock in / out / correction to change quantity with a reason"
        }

        // Changing the price, cost or currency of an existing product also needs "prices", on top
        // of the "inventory" checked by change.
        if (existing != null && (existing.price != product.price || existing.cost != product.cost ||
                existing.currency != product.currency)) {
            model.check("prices")
        }

        // Only new products count against the plan. With a limit of 50 and 50 products, a 51st is
        // refused, while one of the 50 can still be edited.
        if (existing == null && (!Rules.active(old.business!!) || old.products.size >= Rules.limit(old.business)))
            throw IllegalArgumentException("Product limit reached or plan expired")

        // Blank SKUs and barcodes may repeat. A non-blank one must differ from every other
        // product's; the product itself is excluded by id.
        if (product.sku.isNotBlank() && old.products.any { p -> p.id != product.id && p.sku == product.sku })
            throw IllegalArgumentException("SKU already exists")

        if (product.barcode.isNotBlank() && old.products.any { p -> p.id != product.id && p.barcode == product.barcode })
            throw IllegalArgumentException("Another product already uses this barcode")

        // Negative stock passes only when the business allows it.
        if (dec(product.quantity).signum() < 0 && !old.business!!.negativeStock)
            throw IllegalArgumentException("Stock cannot be negative")

        val quantity = dec(product.quantity)
        val previous = existing?.quantity?.let { q -> dec(q) } ?: BigDecimal.ZERO
        // Example: a new product with quantity "12" has previous 0 and delta 12, recorded as an
        // "Opening stock" movement of "12".
        val delta = quantity.subtract(previous)

        // The product is replaced by id, so it moves to the end of the list with updatedAt
        // stamped.
        return old.copy(
            products = old.products.filterNot { p -> p.id == product.id } + product.copy(updatedAt = System.currentTimeMillis()),
            movements = old.movements + listOfNotNull(
                if (delta.signum() != 0)
                    Movement(productId = product.id, delta = delta.toPlainString(),
                        reason = if (existing == null) "Opening stock" else "Product stock correction")
                else null,
            ),
        )
    }

    /** Adjusts a product's stock; product name, category and note form the recorded reason. */
    fun adjust(p: Product, delta: String, category: String, note: String) = run {
        // Blank parts are dropped before joining. Name "Sugar", category "Damaged" and note " torn
        // bag " give "Sugar: Damaged: torn bag".
        val reason = listOf(p.name, category, note.trim()).filter { x -> x.isNotBlank() }.joinToString(": ")
        change("inventory", "Stock adjustment", reason) { book ->
            StockControl.adjust(book, p.id, delta, category, note)
        }
    }

    // ---- Stock take ---------------------------------------------------------------------
    /** Opens a stock count for the current user. */
    fun startStockTake() = run {
        // The count opens under the signed-in user's id. user!! throws if the user locked before
        // the mutate ran.
        change("inventory", "Stock count started") { book ->
            val user = user.value
            StockControl.startCount(book, user!!.id)
        }
    }

    /** Queues one counted quantity, if a user is signed in and may manage inventory. */
    fun recordCount(productId: String, counted: String) {
        // With no user or no "inventory" right this returns without a message. The consumer checks
        // the right again when it applies the count.
        val user = user.value ?: return
        if (!can("inventory")) return
        countWrites.trySend(Triple(user.id, productId, counted))
    }

    /** Posts the open stock count under the given reference. */
    fun finishStockTake(reference: String) = run {
        // The reference is both the audit reason and the argument to StockControl.finishCount.
        change("inventory", "Stock count posted", reference) { book ->
            val user = user.value
            StockControl.finishCount(book, user!!.id, reference)
        }
    }
    /**
     * Needs only "inventory"; StockControl.cancelCount decides how the open count is dropped.
     */
    fun cancelStockTake() = run {
        change("inventory", "Stock count cancelled") { book ->
            StockControl.cancelCount(book)
        }
    }

    /** Parks the basket under a label for the current user, then calls [onParked]. */
    fun parkSale(draft: CheckoutDraft, label: String, onParked: () -> Unit) = run {
        // onParked is called only after the park is stored. A failed change skips it.
        change("sales", "Sale parked", label) { book ->
            Pos.park(book, user.value!!.id, user.value!!.name, label, draft)
        }
        onParked()
    }

    fun resumeParked(parkedId: String, onResumed: (CheckoutDraft) -> Unit) = run {
        // The parked sale is looked up before the change to get its label for the audit and its
        // draft for the callback. A missing id throws with this message.
        val parked = requireNotNull(book.value.business?.parked?.firstOrNull { it.id == parkedId }) { "This parked sale was already resumed or discarded" }
        change("sales", "Parked sale resumed", parked.label) { state -> Pos.resume(state, user.value!!.id, parkedId) }
        // The draft passed on comes from the snapshot read above, not from the book after
        // resuming.
        onResumed(parked.draft)
    }
    /**
     * A parked id that is already gone gives an empty label. Pos.discard decides what happens to
     * the book.
     */
    fun discardParked(parkedId: String) = run { change("sales", "Parked sale discarded", book.value.business?.parked?.firstOrNull { it.id == parkedId }?.label.orEmpty()) { state -> Pos.discard(state, parkedId) } }

    fun customer(c: Customer) = run {
        change("sales", "Customer updated") { state ->
            require(c.name.isNotBlank()) { "Enter a customer name" }
            // A blank credit limit skips validation. A set one must parse and be zero or more.
            if (c.creditLimit.isNotBlank()) {
                Validation.decimal(c.creditLimit)
                require(dec(c.creditLimit) >= BigDecimal.ZERO)
            }
            // The customer is replaced by id, so a new customer is appended and an edited one
            // moves to the end.
            state.copy(customers = state.customers.filterNot { it.id == c.id } + c)
        }
    }

    /**
     * Not wrapped in run: busy is not set, and the caller receives any exception. A discount on
     * any line needs "discount" as well as "sales". draftId defaults to a fresh id, and onSaved
     * runs only after the sale is stored.
     */
    suspend fun sale(lines: List<CartItem>, currency: String, payments: List<Payment>, customerId: String?, notes: String, dueDate: Long?, tax: String = "0", draftId: String = id(), tendered: String = "", onSaved: () -> Unit) {
        if (lines.any { dec(it.discount) > BigDecimal.ZERO }) check("discount")
        change("sales", "Sale completed") {
            Rules.checkout(it, lines, currency, payments, customerId, user.value!!.name, notes, dueDate, tax, draftId, tendered = tendered)
        }
        onSaved()
    }
    fun draft(cart: Map<String, String>, currency: String, discount: String, customer: String?, notes: String, kind: String) = run {
        check("sales")
        // Quotations and pro-forma invoices need the documents feature. kind becomes both part of
        // the audit action and the draft's status.
        require(Entitlements.allows(book.value.business!!, Feature.DOCUMENTS)) { "Business plan required for quotations and pro-forma invoices" }
        if (dec(discount) > BigDecimal.ZERO) check("discount")
        change("sales", "$kind created") { state ->
            // The draft is priced through a checkout on a copy of the book; only the resulting sale is kept.
            val draftCart = Ledger.discount(state, cart, currency, discount)
            // Example: a USD price of 4.50 sold in USD, quantity 2 and discount 1 adds 4.50 × 2 −
            // 1 = 8.00 to the total.
            val total = draftCart.fold(BigDecimal.ZERO) { sum, row ->
                val product = state.products.first { it.id == row.productId }
                val lineTotal = dec(money(convert(product.price, product.currency, currency, state.business!!.rate))) * dec(row.quantity)
                sum + dec(money(lineTotal - dec(row.discount)))
            }
            // With inventory off on the copy, checkout leaves stock alone. Of the copy, only its
            // last sale is kept.
            val withoutStock = state.copy(business = state.business!!.copy(inventory = false))
            // The draft is checked out against a copy without inventory tracking, with one "Other" payment
            // equal to the total, then its number becomes Q-(drafts + 1) and payments are cleared,
            // so no payment is recorded on the draft.
            val quotation = Rules.checkout(withoutStock, draftCart, currency, listOf(Payment("Other", money(total))), customer, user.value!!.name, notes, null).sales.last().copy(number = "Q-${state.drafts.size + 1}", payments = emptyList(), status = kind)
            // With 3 drafts already stored, the new one is numbered "Q-4". Only the drafts list
            // changes in the returned book; sales, stock and cash in the real state are untouched.
            state.copy(drafts = state.drafts + quotation)
        }
    }

    fun quotationState(id: String, state: String) = run { changeQuotationState(state, id) }

    /**
     * Needs both "prices" and "inventory". Inside the mutate, the purchase takes the business's
     * current rate and the acting user's id.
     */
    fun receivePurchase(purchase: Purchase, paid: String, method: String) = run { check("prices"); change("inventory","Purchase received", purchase.reference) { book -> Purchasing.receive(book, purchase.copy(rate = book.business!!.rate, actorId=user.value!!.id), paid, method) } }
    /**
     * Needs "expenses". The reason goes both to the audit entry and to Purchasing.pay with the
     * acting user's id.
     */
    fun paySupplier(purchaseId: String, amount: String, method: String, reason: String) = run { change("expenses","Supplier payment", reason) { book -> Purchasing.pay(book, purchaseId, amount, method, reason, user.value!!.id) } }
    fun convertQuotation(quoteId: String, paid: String, method: String) = run {
        // The method must be one of Purchasing.methods, checked before any change starts.
        require(method in Purchasing.methods)
        change(
            "sales",
            "Quotation converted",
            quoteId
        ) { book ->
            val sale = book.drafts.first { draft -> draft.id == quoteId }
            // Users with "reports" may convert any quotation. Others may convert only one they
            // created, matched by user id or by staff name.
            require(
                can("reports")
                    || sale.createdByUserId == user.value?.id
                    || sale.staff == user.value?.name
            ) { "This quotation belongs to another employee" }
            // The quotation's lines with their discounts, currency, customer, due date and tax
            // carry over, with one payment for the paid amount. quotationId links the new sale
            // back to the draft.
            Rules
                .checkout(
                    book = book,
                    cart = sale.lines
                        .map { CartItem(it.productId, it.quantity, it.discount) },
                    currency = sale.currency,
                    payments = listOf(Payment(method, paid)),
                    customerId = sale.customerId,
                    actor = user.value!!.name,
                    notes = "From ${sale.number}: ${sale.notes}",
                    due = sale.due,
                    tax = sale.tax,
                    quotationId = sale.id
                )
        }
    }
    /**
     * Runs under "users" permission, but the mutate also requires the signed-in user to be an
     * owner.
     */
    fun cashCount(currency: String, opening: String, counted: String, reason: String) = run { change("users","Cash counted", reason) { book -> if (book.users.any { it.id == user.value?.id && it.owner }) CashLedger.count(book, currency, opening, counted, reason, user.value!!.id) else throw IllegalArgumentException("Only the owner can reconcile cash") } }
    fun cashMovement(currency: String, amount: String, reason: String) = run { recordCashMovement(currency, amount, reason) }
    /**
     * Owner only. Only the business's fiscalPreparation flag changes, and the new value is the
     * audit reason.
     */
    fun fiscalPreparation(enabled: Boolean) = run { change("settings","Fiscal test preparation changed", enabled.toString()) { book -> if (!book.users.any{it.id == user.value?.id && it.owner}) throw IllegalArgumentException("Only the owner can configure fiscal preparation"); book.copy(business = book.business!!.copy(fiscalPreparation = enabled)) } }
    /**
     * Owner only. The sale id is both the audit reason and the sale that FiscalOutbox.prepare
     * works on.
     */
    fun prepareFiscal(saleId: String) = run { change("settings","Fiscal test record prepared", saleId) { book -> if (!book.users.any{it.id == user.value?.id && it.owner}) throw IllegalArgumentException("Failed requirement."); FiscalOutbox.prepare(book, saleId) } }


    fun supplier(value: Supplier) = run { saveSupplier(value) }
    fun supplierQuote(value: SupplierQuote) = run { saveSupplierQuote(value) }

    fun staffStatus(id: String, active: Boolean) = run {
        // The caller must be an owner, and the target must be a non-owner, so an unknown id is
        // refused too.
        change("users",if(active)"Staff reactivated" else "Staff suspended", "Staff ID: $id") { book ->
            if (!book.users.any{it.id == user.value?.id && it.owner})
                throw IllegalArgumentException("Only the owner can change staff access")
            // Only a non-owner staff member with this id may be changed
            if (!book.users.any{it.id==id && !it.owner})
                throw IllegalArgumentException("Owner access cannot be suspended")
            // Only the active flag changes. unlock refuses suspended accounts, and can and change
            // read active from the book, so a suspended user who is still signed in loses access
            // at the next check.
            book.copy(users=book.users.map{if(it.id==id) it.copy(active=active) else it})
        }
    }

    fun updateUser(id: String, permissions: Set<String>) = run {
        change("users", "Staff permissions changed") { current ->
            require(current.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can grant staff permissions" }
            // Owner targets are refused. The given set replaces the staff member's old
            // permissions.
            require(current.users.any { it.id == id && !it.owner })
            current.copy(users = current.users.map { if (it.id == id) it.copy(permissions = permissions) else it })
        }
    }

    fun renameCategory(from: String, to: String) = run {
        change("inventory", "Category renamed") {
            // A blank new name is refused. Every product in the old category moves; an old name
            // that matches no product leaves the book as it was.
            require(to.isNotBlank())
            it.copy(products = it.products.map { p -> if (p.category == from) p.copy(category = to) else p })
        }
    }

    fun void(sale: Sale, reason: String) = run {
        // Needs "void" permission, and the reason becomes the audit reason and the text of every
        // counter-entry.
        change("void", "Sale voided", reason) { state ->
            require(reason.isNotBlank()) { "A reason is required" }
            val target = state.sales.first { it.id == sale.id }
            val business = state.business!!
            // Any outbox entry for this sale in a state other than NeedsConfiguration or Cancelled
            // blocks the void.
            require(business.fiscalOutbox.none { it.document.sourceSaleId == target.id && it.state !in setOf("NeedsConfiguration", "Cancelled") }) { "A prepared signed fiscal receipt needs a credit note; ordinary voiding is blocked" }
            // Only a completed sale can be voided, so a second void of the same sale fails here.
            require(target.status == "Completed") { "Sale already voided" }
            // Counter-movements that put the sold stock back
            val returnedMovements = state.movements.filter { it.saleId == sale.id }.map {
                // Each movement tied to the sale is copied with a new id, a negated delta and the
                // void reason, so a sale movement of "-3" becomes "3".
                it.copy(id = id(), delta = dec(it.delta).negate().toPlainString(), reason = "Void: $reason", time = System.currentTimeMillis())
            }
            // Debts tied to the sale are summed. A 4.00 debt gives a receivable of 4.00, offset
            // below by a new -4.00 row, while a zero sum adds nothing.
            val receivable = state.debts.filter { it.saleId == sale.id }
                .fold(BigDecimal.ZERO) { total, debt -> total + dec(debt.amount) }
            // Each product's quantity grows by the sum of its returned deltas, the sale becomes
            // Voided, and the sale's outbox entries become Cancelled with the reason.
            state.copy(
                business = business.copy(fiscalOutbox = business.fiscalOutbox.map { if (it.document.sourceSaleId == sale.id) it.copy(state = "Cancelled", reason = reason) else it }),
                sales = state.sales.map { if (it.id == sale.id) it.copy(status = "Voided", updatedAt = System.currentTimeMillis()) else it },
                products = state.products.map { product ->
                    product.copy(quantity = (dec(product.quantity) + returnedMovements.filter { it.productId == product.id }.fold(BigDecimal.ZERO) { total, movement -> total + dec(movement.delta) }).toPlainString())
                },
                movements = state.movements + returnedMovements,
                debts = state.debts + if (receivable.signum() != 0) listOf(
                    Debt(
                        customerId = target.customerId!!,
                        amount = money(receivable.negate()),
                        currency = target.currency,
                        rate = target.rate,
                        saleId = target.id,
                        reason = "Void: $reason"
                    )
                ) else emptyList()
            )
        }
    }

    fun debt(
        customer: Customer, amount: String, currency: String, reason: String,
        adjustment: Boolean, method: String
    ) = run {
        // Adjustments need "debt_adjust" and payments need "debts". Both need a non-zero amount
        // and a reason.
        change(if (adjustment) "debt_adjust" else "debts", if (adjustment) "Debt adjustment" else "Debt payment", reason) {
            Validation.decimal(amount, adjustment); Validation.currency(currency)
            require(reason.isNotBlank() && dec(amount).signum() != 0) { "Enter amount and reason" }
            // An adjustment adds one debt row in the given currency at the business's current
            // rate, with no payment method.
            if (adjustment) it.copy(
                debts = it.debts + Debt(
                    customerId = customer.id, amount = money(dec(amount)), currency = currency,
                    rate = it.business!!.rate, reason = reason
                )
            ) else {
                // The method is checked only for payments. The rows Ledger.repay adds are found by
                // comparing ids with the book before the repayment.
                require(method in Purchasing.methods); val updated = Ledger.repay(it, customer.id, amount, currency, reason)
                // only the debt rows added by this repayment get the payment method
                updated.copy(debts = updated.debts.map { d ->
                    if (it.debts.any { old -> old.id == d.id }) d else d.copy(method = method)
                })
            }
        }
    }

    fun expense(e: Expense, dateText: String? = null, onSaved: () -> Unit = {}) = run { saveExpense(dateText, e, onSaved) }

    /**
     * Needs "settings", and the reason is recorded in the audit entry.
     */
    fun settings(b: Business, reason: String) = run {
        change("settings", "Business settings changed", reason) {
            Validation.currency(b.currency); Validation.rate(b.rate, b.dual)
            // A blank goal clears it. A set goal must parse and be above zero.
            if (b.dailySalesGoal.isNotBlank()) {
                Validation.decimal(b.dailySalesGoal)
                require(dec(b.dailySalesGoal).signum() > 0) {
                    "Enter a positive goal, or leave it blank to clear it."
                }
            }
            // Only the listed fields are copied from b; fields such as logo, parked sales and the
            // outbox stay. rateUpdated is stamped only when the rate string differs, so saving the
            // same rate keeps the old time.
            it.copy(business = it.business!!.copy(
                name = b.name, phone = b.phone, type = b.type, currency = b.currency, dual = b.dual,
                rate = b.rate, rateUpdated = if (b.rate != it.business!!.rate)
                    System.currentTimeMillis() else it.business!!.rateUpdated,
                language = b.language, credit = b.credit, inventory = b.inventory, negativeStock = b.negativeStock,
                protectScreen = b.protectScreen, rateReviewDays = b.rateReviewDays,
                dailySalesGoal = b.dailySalesGoal
            ))
        }
    }

    fun addUser(name: String, pin: String, permissions: Set<String>) = run {
        // Needs "users" and an owner as the signed-in user.
        check("users"); require(book.value.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can add staff" }
        val owner = book.value.users.first { it.owner }
        // The owner's PIN, from the secure store or the book, must be set before any staff account
        // exists.
        require((secure["pin.${owner.id}"] ?: owner.pinHash).isNotBlank()) { "Set an owner PIN before adding staff" }
        require(Entitlements.allows(book.value.business!!, Feature.STAFF)) { "Business plan required" }
        // Names are compared without case after trimming, so " anna " clashes with an existing
        // "Anna".
        require(name.isNotBlank()); require(book.value.users.none { user -> user.name.equals(name.trim(), true) }) {
            "Choose a distinct staff name"
        }
        // The staff PIN hash is stored under the new id before the change adds the user to the
        // book.
        val staff = LocalUser(name = name.trim(), permissions = permissions); secure.put("pin.${staff.id}", withContext(Dispatchers.Default) { hashPin(pin) })
        change("users", "Staff created") { it.copy(users = it.users + staff) }
    }

    fun setPin(pin: String) = run {
        // A blank PIN is allowed only while the book has one user. It is stored as "", which
        // unlock treats as no PIN; the identity change at the end only adds the audit entry.
        check("settings"); require(pin.isNotBlank() || book.value.users.size == 1) {
            "An owner PIN is required while staff accounts exist"
        }
        secure.put("pin.${user.value!!.id}", if (pin.isBlank()) "" else withContext(Dispatchers.Default) { hashPin(pin) })
        change("settings", "Security settings changed") { it }
    }

    /**
     * An identity change: it adds a "Data exported" audit entry and fails for a user without
     * "export".
     */
    suspend fun auditExport(): Unit = change("export", "Data exported") { it }

    fun restore(restored: Book) = run { restoreBackup(restored) }

    /**
     * The same as lock: it only clears the signed-in user.
     */
    fun signOut() { user.value = null }

    fun resetDemo() = run {
        check("settings")
        val business = book.value.business
        // Only a demo business can be reset. replace writes an empty Book and the user is cleared,
        // so onboarding starts again.
        require(business != null && business.demo)
        repository.replace(Book()); user.value = null
    }

    fun importCsv(context: Context, uri: Uri) = run {
        check("inventory")
        val text = importCsvText(context, uri)
        val rows = Documents.parseCsv(text)
        // Only the first eight header cells are compared, so extra trailing header columns pass,
        // while every data row must have exactly eight.
        require(rows.firstOrNull()?.take(8) == listOf("name","sku","category","cost","price","currency","quantity","threshold")) {
            "CSV header must be name,sku,category,cost,price,currency,quantity,threshold"
        }
        val products = mutableListOf<Product>(); val errors = mutableListOf<String>()
        // Row numbers count from 1 and include the header line.
        rows.drop(1).forEachIndexed { index, row -> runCatching {
            require(row.size==8){"Expected 8 columns"}
            require(row[0].isNotBlank()){"Name is required"}
            require(row[5] in listOf("USD","ZiG")){"Invalid currency"}
            // Columns 3, 4, 6 and 7 are cost, price, quantity and threshold, and each must be zero
            // or more.
            listOf(3, 4, 6, 7).forEach { require(dec(row[it]).signum() >= 0) { "Negative or invalid number" } }
            Product(name=row[0],sku=row[1],category=row[2],cost=row[3],price=row[4],currency=row[5],quantity=row[6],threshold=row[7]).also(Validation::product)
        }.onFailure { errors += "Row ${index + 2}: ${it.message}" }.onSuccess { products += it } }
        // Any row error aborts the whole import, and at most 50 errors are listed. The first data
        // row has index 0 and is reported as "Row 2".
        if (errors.isNotEmpty()) {
            throw IllegalArgumentException("Nothing imported.\n" + errors.take(50).joinToString("\n"))
        }
        // Plan limits and SKU clashes are checked in addProducts against the book at write time,
        // not against the snapshot read above.
        change("inventory", "Products imported") { addProducts(products, it) }
    }

    fun activate(code: String) = run {
        // Licence codes are refused unless subscriptions.acceptsCodes is set.
        check("settings"); require(subscriptions.acceptsCodes) { "Licence codes are not used in this version of the app." }
        val business = book.value.business!!
        // The code is verified with a fixed string and the business name. The returned plan and
        // expiry are passed on to entitle.
        val licence = LicenceVerifier.verify(
            code,
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAuFkS6jtoP163avlrZ31YBRvJ4Eh0HIT49MMIVakN8YVBYtoDk8b/EwYM6NnK36iIERaNeL7xZg77/pZbYk1R4yWJiMmjm7Gz7uimY3U7tpmPSZQmO9b1pqJDeLrO0Ffmko3aYODKyq+RMgRIH5IV3RBaDzAqxmmLh/jc6X65Qq+zYYnWZ4792efJ+P5GoaWbAn+Gt2abvGoCalZPT1BgvMrnsn0OZmuqGcjKZTiKtxNl7y6N3Cudlp2jwP5lPYKngQiqK+ra5Az4dxMtK3YP7agUjmmmuWn+mjjKBiU+LJLx2Sd5EW9qQ5/zTFeAJAOnQFIXeSgnlWhUdL5vBDS8l4tcY4bu8HMK05ZWRc8aApNdzL3SBqagOiAYSujs0eGYJzpfAbarrORro0c94ARGx8I2cBPPHZhCJEtyebPK6V3h8dYXH4Sefu8avpAIJvUMuCKnM7M29yiG44/D3A1icJbBI6HiU37NyGWGrbwMoEGloE4VwiouD5HlqGTP/OAZAgMBAAE=",
            business.name,
        )
        entitle(Entitlement(licence.plan, licence.expires, "licence code"), "Licence activated")
    }

     fun loadOffers() {
    // The previous status is cleared first, so an old error does not stay on screen while offers
    // load.
    purchaseStatus.value = null
    viewModelScope.launch {
        try {
            // The offer list is replaced on every call; a failed load keeps the old list and
            // reports the error instead.
            subscriptionOffers.value = subscriptions.offers()
            // Only report the store as unavailable if the loaded list is empty.
            if (subscriptionOffers.value.isEmpty()) {
                purchaseStatus.value = "Plans are not available from ${subscriptions.store} right now."
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: Exception) {
            // A failure with no message gets the default text.
            purchaseStatus.value = unavailable.message ?: "Prices could not be loaded."
        }
    }
}

    // Adds the imported products, each with an opening stock movement, within the plan's limits.
    private fun addProducts(products: List<Product>, current: Book): Book {
        // The plan must be active and the total after import within the limit. 45 existing plus 10
        // imported against a limit of 50 fails, and nothing is imported.
        val business = current.business!!
        require(Rules.active(business) && current.products.size + products.size <= Rules.limit(current.business)) { "Plan product limit exceeded" }
        val next = current.products + products
        // SKUs must be unique across existing and imported products together. Blank SKUs are
        // ignored.
        val skus = next.map { it.sku }.filter(String::isNotBlank)
        require(skus.distinct().size == skus.size) { "Duplicate SKUs; nothing imported" }
        return current.copy(
            products = next,
            movements = current.movements + products.map {
                // Every imported product gets a movement equal to its quantity, including "0".
                Movement(
                    productId = it.id,
                    delta = it.quantity,
                    reason = "CSV opening stock",
                )
            },
        )
    }

    fun buy(activity: Activity, offer: SubscriptionOffer, phone: String, method: String) = storeTask {
        // business!! throws when no business exists, and storeTask shows that as a message.
        val business = book.value.business!!
        subscriptions.purchase(activity, offer, business.name, phone, method).collect(PurchaseCollector(this))
    }

    // Recovers an active subscription for this business from the store.
    fun restorePurchases(phone: String) = storeTask {
        // The status is shown before the store call, which may take a while.
        purchaseStatus.value = "Checking ${subscriptions.store}…"
        val business = book.value.business!!
        val entitlement = subscriptions.restore(business.name, phone)
        // Nothing found sets a status and returns normally, so storeTask still counts this as
        // success and bumps successRevision.
        if (entitlement == null) {
            purchaseStatus.value = "No active subscription found for this business."
            return@storeTask
        }
        entitle(entitlement, "Subscription restored")
        purchaseStatus.value = "${entitlement.plan} plan restored, active until ${date(entitlement.until)}."
    }

    private fun storeTask(block: suspend () -> Unit) {
        // Without "settings" this shows a message and starts nothing.
        if (!can("settings")) {
            message.value = "Only the owner can manage the subscription."
            return
        }
        // A second store request while one is running is dropped without a message.
        if (purchasing.value) return
        purchasing.value = true
        viewModelScope.launch {
            // Success bumps successRevision, and failure shows its message or the default.
            // purchasing is cleared in both cases.
            runCatching { block() }
                .onSuccess { successRevision.update { it + 1 } }
                .onFailure { message.value = it.message ?: "The store did not complete the request." }
            purchasing.value = false
        }
    }

    // Applies the entitlement's plan to the business and records it in the audit log.
    internal suspend fun entitle(entitlement: Entitlement, action: String) {
        // No permission check here. When nobody is signed in, the audit actor falls back to the
        // store name and the actor id is null.
        val member = user.value
        // requireNotNull throws with no business; Plans.apply sets the plan and expiry from the
        // entitlement.
        repository.mutate { old ->
            val business = requireNotNull(old.business).let { current ->
                Plans.apply(current, entitlement.plan, entitlement.until)
            }
            old.copy(
                business = business,
                audit = old.audit + Audit(
                    action = action,
                    reason = "${entitlement.plan} until ${date(entitlement.until)} • ${entitlement.reference}",
                    actor = member?.name ?: subscriptions.store,
                    actorId = member?.id,
                ),
            )
        }
        message.value = "$action saved"
        successRevision.value = successRevision.value + 1
    }

    // Quietly applies any subscription the store already reports for this business;
    // failures are ignored.
    fun syncSubscription() {
        // Skipped while licence codes are in use.
        if (subscriptions.acceptsCodes) return
        viewModelScope.launch {
            val business = book.value.business ?: return@launch
            // The restore is asked with an empty phone. A failure or no subscription ends the job
            // without a message.
            val entitlement = runCatching { subscriptions.restore(business.name, "") }.getOrNull()
                ?: return@launch
            runCatching {
                repository.mutate { old ->
                    val current = old.business ?: return@mutate old
                    val next = Plans.apply(current, entitlement.plan, entitlement.until)
                    // Three cases: no change leaves the book as it is, the same plan with new
                    // details updates the business without an audit entry, and a new plan also
                    // adds an audit entry.
                    if (next == current) old
                    else if (next.plan == current.plan) old.copy(business = next)
                    else old.copy(business = next, audit = old.audit + Audit(
                        action = "Subscription confirmed by ${subscriptions.store}",
                        reason = "${entitlement.plan} • ${entitlement.reference}",
                        actor = subscriptions.store,
                    ))
                }
            }
        }
    }

    suspend fun backupBook(): Book {
        // Needs "backup". The archive is built from repository.snapshot(), not from book.value.
        check("backup")
        return Backups.book(repository.snapshot(), secure, BuildConfig.VERSION_NAME)
    }

    fun startAutoBackup(context: Context, destination: Uri, mode: String, passphrase: String, confirmation: String) = run {
        check("backup")
        val active = book.value.business!!
        require(Entitlements.allows(active, Feature.SCHEDULED_BACKUP)) { "Automatic backups need the Business plan. Manual backups still work." }
        // The passphrase and its confirmation are checked before anything else changes.
        val safe = BackupRotation.passphrase(passphrase, confirmation)
        val app = context.applicationContext
        // The new grant is kept before any setting changes, so if it throws, the old folder grant
        // and saved preferences stay as they were.
        val destinationName = withContext(Dispatchers.IO) { keepAutoBackupAccess(app, destination, mode) }
        // The stored URI is compared as a string with the new destination. An empty previous value
        // has no grant to release.
        val previous = display.value.autoBackupUri
        // Drop the access grant of the old folder when switching to a new one.
        if (previous.isNotBlank() && previous != destination.toString()) AutoBackup.releaseAccess(app, previous)
        withContext(Dispatchers.IO) { storeAutoBackupPhrase(safe) }
        preferences.setAutoBackup(mode, destination.toString(), destinationName)
        AutoBackup.schedule(app)
        // Also run one backup right away.
        AutoBackup.runNow(app)
        // The identity change only adds the audit entry, with the destination name as the reason.
        change("backup", "Automatic backups turned on", "Daily to $destinationName") { it }
    }

    fun autoBackupNow(context: Context) = run {
        check("backup")
        // Refused until automatic backups are turned on in preferences.
        require(display.value.autoBackup) { "Turn on automatic backups first." }
        AutoBackup.runNow(context.applicationContext)
        message.value = "Backing up now. The result appears here in a moment."
    }

    fun stopAutoBackup(context: Context) = run {
        check("backup")
        val app = context.applicationContext
        // The scheduled work is cancelled first, then the folder grant, the stored phrase and the
        // preference are cleared, and the audit entry comes last.
        AutoBackup.cancel(app)
        AutoBackup.releaseAccess(app, display.value.autoBackupUri)
        withContext(Dispatchers.IO) { clearAutoBackupPhrase() }
        preferences.stopAutoBackup()
        change("backup", "Automatic backups turned off") { it }
    }

    suspend fun backupFinished() {
        // The completion is recorded in preferences before the audit entry. If the user lacks
        // "backup", the entry fails but the completion stays recorded.
        preferences.backupCompleted()
        change("backup", "Encrypted backup created") { it }
    }

    /** Authorizes, encrypts on the default dispatcher, performs file I/O on IO, then reports success. */
    suspend fun backup(
        context: Context,
        uri: Uri,
        passphrase: String,
    ) {
        // Checked here and again in backupBook.
        require(can("backup"))
        val book = backupBook()
        val bytes =
            withContext(Dispatchers.Default) {
                encryptBackup(context, book, passphrase)
            }
        withContext(Dispatchers.IO) {
            writeEncryptedBackup(context, uri, bytes)
        }
        // Called only after the file write returns, so a failed write leaves no completion record
        // or audit entry.
        backupFinished()
        message.value = "Encrypted backup saved. Keep the passphrase separately."
    }

    /**
     * Fails with an exception on missing permission, unreadable stream or bad archive; the book is
     * only returned after every step succeeds.
     */
    suspend fun readBackup(
        context: Context,
        uri: Uri,
        passphrase: String,
    ): Book {
        // Needs "restore". Nothing here writes the book; the returned book is what restore takes.
        require(can("restore"))
        val bytes = withContext(Dispatchers.IO) {
            // A null stream makes requireNotNull throw. readLimited caps the read at 20,000,000
            // bytes before decryption.
            requireNotNull(context.contentResolver.openInputStream(uri))
                .use { Crypto.decrypt(it.readLimited(20_000_000), passphrase) }
        }
        // Kotlin's String(bytes) decodes as UTF-8, and a malformed archive throws from
        // decodeFromString.
        val archive = Json.decodeFromString<BackupArchive>(String(bytes))
        Validation.backup(archive.book)
        return withContext(Dispatchers.IO) { Attachments.restore(context, archive) }
    }

    /** Runs the inventory CSV export through the VM's export audit, then file I/O on IO. */
    suspend fun inventoryCsv(
        context: Context,
        uri: Uri,
        book: Book,
    ) {
        // The audit entry is written before the file, so a failed write still leaves a "Data
        // exported" entry, and a user without "export" gets no file.
        auditExport()
        withContext(Dispatchers.IO) {
            writeInventory(context, uri, book)
        }
    }

    /**
     * Runs the full-book export through the VM's export audit, then PIN-stripped JSON file I/O.
     */
    suspend fun exportJson(
        context: Context,
        uri: Uri,
        book: Book,
    ) {
        // As with the CSV export, the audit entry comes first, and a missing "export" permission
        // stops the write.
        auditExport()
        withContext(Dispatchers.IO) {
            writeFullExport(context, uri, book)
        }
    }
}
