package zw.co.zimbiz.feature

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import zw.co.zimbiz.billing.Entitlement
import zw.co.zimbiz.billing.SubscriptionOffer
import zw.co.zimbiz.billing.Subscriptions
import zw.co.zimbiz.core.data.Repository
import zw.co.zimbiz.core.domain.Plans
import zw.co.zimbiz.core.export.Backups
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.security.SecureSettings

// This file shows part of the BizViewModel class: the purchase, restore, entitlement
// and backup flows. The members it uses but does not show are:
//   fun can(permission: String): Boolean
//   fun check(permission: String)
//   val purchaseStatus: MutableStateFlow<String>
class BizViewModel(
    private val repository: Repository,
    private val secure: SecureSettings,
    val subscriptions: Subscriptions,
) : ViewModel() {
    val message = MutableStateFlow("")
    val user = MutableStateFlow<LocalUser?>(null)
    val purchasing = MutableStateFlow(false)

    val book: StateFlow<Book> = repository.book.stateIn(viewModelScope, SharingStarted.Eagerly, Book())
    val successRevision = MutableStateFlow(0L)

    fun buy(activity: Activity, offer: SubscriptionOffer, phone: String, method: String) = storeTask {
        // Throws if no business is set up; storeTask turns that into a message.
        val business = book.value.business!!
        subscriptions.purchase(activity, offer, business.name, phone, method).collect { state ->
            purchaseStatus.value = state.toString()
        }
    }

    // Recovers an active subscription for this business from the store.
    fun restorePurchases(phone: String) = storeTask {
        purchaseStatus.value = "Checking ${subscriptions.store}…"
        val business = book.value.business!!
        val entitlement = subscriptions.restore(business.name, phone)
        if (entitlement == null) {
            purchaseStatus.value = "No active subscription found for this business."
            return@storeTask
        }
        entitle(entitlement, "Subscription restored")
        purchaseStatus.value = "${entitlement.plan} plan restored, active until ${date(entitlement.until)}."
    }

    /**
     * Runs one store request at a time and only for users with the "settings" permission; a call
     * made while another is in flight is dropped without a message. successRevision is bumped on
     * success, and a failure's message falls back to a fixed text when the exception has none.
     */
    private fun storeTask(block: suspend () -> Unit) {
        if (!can("settings")) {
            message.value = "Only the owner can manage the subscription."
            return
        }
        // The flag is checked and set on the caller's thread before launching, so a second tap
        // before the coroutine starts is still rejected.
        if (purchasing.value) return
        purchasing.value = true
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { successRevision.update { it + 1 } }
                .onFailure { message.value = it.message ?: "The store did not complete the request." }
            // Reset after either outcome, because runCatching keeps a thrown block from skipping
            // this line.
            purchasing.value = false
        }
    }

    // Applies the entitlement's plan to the business and records it in the audit log.
    private suspend fun entitle(entitlement: Entitlement, action: String) {
        val member = user.value
        // The user is read before mutate so the audit names whoever started the request; with no
        // user the store is recorded as the actor.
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
        // entitle already bumps the revision, and storeTask's onSuccess bumps it again, so a
        // restore advances it by two.
        successRevision.value = successRevision.value + 1
    }

    // Quietly applies any subscription the store already reports for this business;
    // failures are ignored.
    fun syncSubscription() {
        // Stores that accept codes are not queried here.
        if (subscriptions.acceptsCodes) return
        viewModelScope.launch {
            val business = book.value.business ?: return@launch
            // An empty phone is passed because there is no user input on this path; any failure or
            // a null result leaves the book untouched.
            val entitlement = runCatching { subscriptions.restore(business.name, "") }.getOrNull()
                ?: return@launch
            runCatching {
                repository.mutate { old ->
                    val current = old.business ?: return@mutate old
                    val next = Plans.apply(current, entitlement.plan, entitlement.until)
                    // Equal results return the same book so nothing changes; an audit entry is
                    // added only when the plan itself changes, while a new end date alone is saved
                    // silently.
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
        check("backup")
        return Backups.book(repository.snapshot(), secure, "0.9.0-direct")
    }
}
