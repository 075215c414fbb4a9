package zw.co.zimbiz.feature

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.core.security.SecureSettings

data class Ui(
    val book: Book = Book(),
    val currentUser: LocalUser? = null,
    val loading: Boolean = true,
    val isWorking: Boolean = false,
    val error: String? = null,
    val pricing: ConfiguredPricing? = null,
    val subscriptionMessage: String? = null,
    val rateReviewDue: Boolean = false,
    val rateUpdateSuggested: Boolean = false,
    val isOnline: Boolean = true
)

class BizViewModel(private val secure: SecureSettings) : ViewModel() {
    private val bookState = MutableStateFlow(Book())
    val book: StateFlow<Book> = bookState.asStateFlow()
    val user = MutableStateFlow<LocalUser?>(null)
    fun debt(
        customer: Customer, amount: String, currency: String, reason: String,
        adjustment: Boolean, method: String
    ) = run {
        change(if (adjustment) "debt_adjust" else "debts", if (adjustment) "Debt adjustment" else "Debt payment", reason) {
            Validation.decimal(amount, adjustment); Validation.currency(currency)
            require(reason.isNotBlank() && dec(amount).signum() != 0) { "Enter amount and reason" }
            if (adjustment) it.copy(
                debts = it.debts + Debt(
                    customerId = customer.id, amount = money(dec(amount)), currency = currency,
                    rate = it.business!!.rate, reason = reason
                )
            ) else {
                require(method in Purchasing.methods); val updated = Ledger.repay(it, customer.id, amount, currency, reason)
                // only the debt rows added by this repayment get the payment method
                updated.copy(debts = updated.debts.map { d ->
                    if (it.debts.any { old -> old.id == d.id }) d else d.copy(method = method)
                })
            }
        }
    }

    fun expense(e: Expense, dateText: String? = null, onSaved: () -> Unit = {}) = run {
        Validation.decimal(e.amount); Validation.currency(e.currency)
        require(e.category.isNotBlank() && dec(e.amount).signum() != 0) { "Complete expense details" }
        val selectedDate = dateText?.let(Validation::businessDateMillis) ?: System.currentTimeMillis()
        change("expenses", "Expense added", null) {
            it.copy(expenses = it.expenses + e.copy(
                businessDay = Validation.dayKey(selectedDate),
                updatedAt = System.currentTimeMillis()
            ))
        }; onSaved()
    }

    fun settings(b: Business, reason: String) = run {
        change("settings", "Business settings changed", reason) {
            Validation.currency(b.currency); Validation.rate(b.rate, b.dual)
            if (b.dailySalesGoal.isNotBlank()) {
                Validation.decimal(b.dailySalesGoal)
                require(dec(b.dailySalesGoal).signum() > 0) {
                    "Enter a positive goal, or leave it blank to clear it."
                }
            }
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
        check("users"); require(book.value.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can add staff" }
        val owner = book.value.users.first { it.owner }
        require((secure["pin.${owner.id}"] ?: owner.pinHash).isNotBlank()) { "Set an owner PIN before adding staff" }
        require(Entitlements.allows(book.value.business!!, Feature.STAFF)) { "Business plan required" }
        require(name.isNotBlank()); require(book.value.users.none { user -> user.name.equals(name.trim(), true) }) {
            "Choose a distinct staff name"
        }
        val staff = LocalUser(name = name.trim(), permissions = permissions); secure.put("pin.${staff.id}", withContext(Dispatchers.Default) { Security.hash(pin) })
        change("users", "Staff created") { it.copy(users = it.users + staff) }
    }

    fun setPin(pin: String) = run {
        check("settings"); require(pin.isNotBlank() || book.value.users.size == 1) {
            "An owner PIN is required while staff accounts exist"
        }
        secure.put("pin.${user.value!!.id}", if (pin.isBlank()) "" else withContext(Dispatchers.Default) { Security.hash(pin) })
        change("settings", "Security settings changed") { it }
    }

    suspend fun auditExport(): Unit = change("export", "Data exported") { it }

    fun restore(restored: Book) = run {
        require(restored.schema in 1..Book.SCHEMA_VERSION) { "Unsupported backup schema version" }; replace(restored); user.value = restored.users.firstOrNull()
    }

    fun signOut() { user.value = null }
}
