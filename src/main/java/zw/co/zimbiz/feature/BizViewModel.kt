package zw.co.zimbiz.feature

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import zw.co.zimbiz.billing.SubscriptionOffer
import zw.co.zimbiz.billing.Subscriptions
import zw.co.zimbiz.core.data.DisplayPreferences
import zw.co.zimbiz.core.data.Preferences
import zw.co.zimbiz.core.data.Repository
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.security.SecureSettings

class BizViewModel @Inject constructor(
    private val repository: Repository,
    private val secure: SecureSettings,
    private val preferences: Preferences,
    val subscriptions: Subscriptions,
) : ViewModel() {
    val display: StateFlow<DisplayPreferences> = preferences.flow.stateIn(viewModelScope, SharingStarted.Eagerly, DisplayPreferences())
    val printing = MutableStateFlow<String?>(null)
    private val printerLock = Mutex()
    val loaded = MutableStateFlow(false)
    /**
     * loaded turns true on the first value from the repository, so the Book() default does not
     * count as loaded.
     */
    val book = repository.book.onEach { loaded.value = true }.stateIn(viewModelScope, SharingStarted.Eagerly, Book())
    val message = MutableStateFlow("")
    val successRevision = MutableStateFlow(0L)
    val busy = MutableStateFlow(false)
    private val user = MutableStateFlow<LocalUser?>(null)
    /**
     * Unbounded queue: sends never suspend or fail, and one consumer in init drains it, so basket
     * saves reach the repository in the order they were queued.
     */
    private val draftWrites = Channel<Pair<String, CheckoutDraft>>(Channel.UNLIMITED)
    /**
     * Each entry is actor id, item and quantity, applied in queue order by the consumer below.
     */
    private val countWrites = Channel<Triple<String, String, String>>(Channel.UNLIMITED)
    val subscriptionOffers = MutableStateFlow<List<SubscriptionOffer>>(emptyList())
    val purchaseStatus = MutableStateFlow<String?>(null)
    val purchasing = MutableStateFlow(false)
    init {
        // Queued basket saves are applied one after another; a draft already sold or parked is left alone.
        viewModelScope.launch {
            for ((actor, checkout) in draftWrites) {
                try {
                    repository.mutate { current ->
                        val business = current.business
                        val actorUser = current.users.firstOrNull { it.id == actor }
                        if (business == null) {
                            current
                        } else if (actorUser != null && actorUser.active && (actorUser.owner || "sales" in actorUser.permissions)) {
                            // Both the completed-sales list and the parked baskets are checked, so
                            // a late queued save cannot bring back a basket that was already sold
                            // or parked.
                            if (current.sales.any { it.id == checkout.id } || business.parked.any { it.draft.id == checkout.id }) current
                            else current.copy(business = business.copy(checkouts = business.checkouts + (actor to checkout)))
                        } else {
                            current
                        }
                    }
                } catch (e: CancellationException) {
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
                        // Permission is checked again inside the mutation against the current
                        // users, so an actor deactivated after queuing is ignored.
                        if (actorUser != null && actorUser.active && (actorUser.owner || "inventory" in actorUser.permissions) && current.business?.stockTake != null) {
                            StockControl.record(current, item, quantity)
                        } else {
                            current
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IllegalArgumentException) {
                    message.value = e.message ?: "Count could not be saved"
                } catch (e: Exception) {
                    message.value = "Count could not be saved. Try again."
                }
            }
        }
    }

    fun preference(key: String, value: Boolean) = run {
        // The "sync" key is checked against "messaging"; every other key against "settings".
        check(if (key == "sync") "messaging" else "settings")
        // Entitlement is checked only when switching a scheduled option on, so it can always be
        // switched off.
        if (value && (key == "scheduled_report" || key == "scheduled_backup")) {
            val business = book.value.business ?: throw IllegalArgumentException("Set up the business before scheduled delivery")
            val feature = if (key == "scheduled_report") Feature.SCHEDULED_REPORT else Feature.SCHEDULED_BACKUP
            if (!Entitlements.allows(business, feature)) throw IllegalArgumentException("Business plan required for scheduled delivery")
        }
        preferences.set(key, value)
    }
    /**
     * Enabling with no business set up throws NullPointerException rather than
     * IllegalArgumentException.
     */
    fun reminders(enabled: Boolean) = run { check("backup"); if (enabled) { val business = book.value.business!!; require(Entitlements.allows(business, Feature.SCHEDULED_BACKUP), { "Business plan required for scheduled backup reminders" }) }; preferences.schedule(enabled) }

    fun biometricUnlock() {
        val owner = book.value.users.firstOrNull { it.owner }
        // Unlocks as the first owner, and only when the biometric display preference is on.
        if (display.value.biometric && owner != null) user.value = owner
    }

}
