package zw.co.zimbiz.feature

import androidx.lifecycle.ViewModel
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.Pos
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money

class BizViewModel : ViewModel() {
    val user = MutableStateFlow<LocalUser?>(null)

    fun resumeParked(parkedId: String, onResumed: (CheckoutDraft) -> Unit) = run {
        // Looking the parked sale up first fails with a readable message when it was already
        // resumed or discarded, and keeps its draft to hand back after the change.
        val parked = requireNotNull(book.value.business?.parked?.firstOrNull { it.id == parkedId }) { "This parked sale was already resumed or discarded" }
        change("sales", "Parked sale resumed", parked.label) { state -> Pos.resume(state, user.value!!.id, parkedId) }
        // The caller gets the draft only after the change has run without throwing.
        onResumed(parked.draft)
    }
    fun discardParked(parkedId: String) = run { change("sales", "Parked sale discarded", book.value.business?.parked?.firstOrNull { it.id == parkedId }?.label.orEmpty()) { state -> Pos.discard(state, parkedId) } }

    fun customer(c: Customer) = run {
        change("sales", "Customer updated") { state ->
            require(c.name.isNotBlank()) { "Enter a customer name" }
            // A blank credit limit is allowed; a filled one must be a valid decimal and not
            // negative.
            if (c.creditLimit.isNotBlank()) {
                Validation.decimal(c.creditLimit)
                require(dec(c.creditLimit) >= BigDecimal.ZERO)
            }
            // Saving replaces any customer with the same id, so repeat saves never duplicate.
            state.copy(customers = state.customers.filterNot { it.id == c.id } + c)
        }
    }

    suspend fun sale(cart: List<CartItem>, currency: String, payments: List<Payment>, customerName: String, notes: String, due: Long?, tax: String = "0", checkoutId: String = id(), tendered: String = "", onSaved: () -> Unit) {
        // The discount permission is required only when some cart line carries a positive
        // discount.
        if (cart.any { dec(it.discount) > BigDecimal.ZERO }) check("discount")
        change("sales", "Sale completed") {
            Rules.checkout(it, cart, currency, payments, customerName, user.value!!.name, notes, due, tax, checkoutId, tendered = tendered)
        }
        onSaved()
    }
    fun draft(cart: Map<String, String>, currency: String, discount: String, customer: String?, notes: String, kind: String) = run {
        check("sales")
        require(Entitlements.allows(book.value.business!!, Feature.DOCUMENTS)) { "Business plan required for quotations and pro-forma invoices" }
        if (dec(discount) > BigDecimal.ZERO) check("discount")
        change("sales", "$kind created") { state ->
            // The draft is priced through a checkout on a copy of the book; only the resulting sale is kept.
            val draftCart = Ledger.discount(state, cart, currency, discount)
            val total = draftCart.fold(BigDecimal.ZERO) { sum, row ->
                val product = state.products.first { it.id == row.productId }
                // Each unit price is converted into the draft currency at the business rate and
                // rounded with money() before multiplying by quantity, so the total matches what a
                // real checkout would charge.
                val lineTotal = dec(money(convert(product.price, product.currency, currency, state.business!!.rate))) * dec(row.quantity)
                sum + dec(money(lineTotal - dec(row.discount)))
            }
            val inactive = state.copy(business = state.business!!.copy(inventory = false))
            // The draft is checked out against a copy marked inactive with one "Other" payment
            // equal to the total, then its number becomes Q-(drafts + 1) and payments are cleared,
            // so no payment is recorded on the draft.
            val marker = Rules.checkout(inactive, draftCart, currency, listOf(Payment("Other", money(total))), customer, user.value!!.name, notes, null).sales.last().copy(number = "Q-${state.drafts.size + 1}", payments = emptyList(), status = kind)
            state.copy(drafts = state.drafts + marker)
        }
    }
}
