package zw.co.zimbiz.feature

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import zw.co.zimbiz.core.domain.CashLedger
import zw.co.zimbiz.core.domain.FiscalOutbox
import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.Supplier
import zw.co.zimbiz.core.model.SupplierQuote

class BizViewModel : ViewModel() {
    val user = MutableStateFlow<LocalUser?>(null)
    private val purchasing = MutableStateFlow(true)

    fun quotationState(id: String, state: String) = run {
        check("quotes"); change("quotes", "Quotation $state", id) { book ->
            val current = book.quotes.firstOrNull { it.id == id }
            book.copy(quotes = book.quotes.map { if (it.id == id) it.copy(state = state) else it })
                .appendTrail("Quotation $state", id, "quotes", "Quotation $state", id, Money.cents(current?.total.orEmpty() ?: "0"))
        }
    }

    /**
     * The purchase is stamped with the business rate and the acting user's id before
     * Purchasing.receive sees it; both use !!, so this throws when no business is set or no user
     * is signed in.
     */
    fun receivePurchase(purchase: Purchase, paid: String, method: String) = run { check("prices"); change("inventory","Purchase received", purchase.reference) { book -> Purchasing.receive(book, purchase.copy(rate = book.business!!.rate, actorId=user.value!!.id), paid, method) } }
    fun paySupplier(purchaseId: String, amount: String, method: String, reason: String) = run { change("expenses","Supplier payment", reason) { book -> Purchasing.pay(book, purchaseId, amount, method, reason, user.value!!.id) } }
    /**
     * The quote's state is set to Converted before QuoteBook.convert runs, so convert sees the
     * updated quote; a missing quote logs a trail value of zero cents.
     */
    fun convertQuotation(quoteId: String, paid: String, method: String) = run { check("quotes"); change("quotes","Quotation converted", quoteId){ book -> val quote=book.quotes.firstOrNull{it.id==quoteId}; val val100=Money.cents(quote?.total.orEmpty() ?: "0"); QuoteBook.convert(book.copy(quotes=book.quotes.map{if(it.id==quoteId) it.copy(state="Converted") else it}), quoteId, paid, method).appendTrail("Quotation converted","Sales","quotes","Quotation converted", quoteId, val100)} }
    /**
     * Only a user flagged as owner in the book may count cash; anyone else gets an
     * IllegalArgumentException and the book is not changed.
     */
    fun cashCount(currency: String, opening: String, counted: String, reason: String) = run { change("users","Cash counted", reason) { book -> if (book.users.any { it.id == user.value?.id && it.owner }) CashLedger.count(book, currency, opening, counted, reason, user.value!!.id) else throw IllegalArgumentException("Only the owner can reconcile cash") } }
    /**
     * The movement falls back to the "Main" register when the business names none, and to an empty
     * actor id when no user is signed in.
     */
    fun cashMovement(currency: String, amount: String, reason: String) = run { check("drawer"); change("drawer","Cash movement", reason) { book -> CashLedger.drawer(book, CashMovement("", book.business?.register ?: "Main", currency, Money.cents(amount), reason, now(), user.value?.id ?: "")) } }
    fun fiscalPreparation(enabled: Boolean) = run { change("settings","Fiscal test preparation changed", enabled.toString()) { book -> if (!book.users.any{it.id == user.value?.id && it.owner}) throw IllegalArgumentException("Only the owner can configure fiscal preparation"); book.copy(business = book.business!!.copy(fiscalPreparation = enabled)) } }
    fun prepareFiscal(saleId: String) = run { change("settings","Fiscal test record prepared", saleId) { book -> if (!book.users.any{it.id == user.value?.id && it.owner}) throw IllegalArgumentException("Failed requirement."); FiscalOutbox.prepare(book, saleId) } }


    fun supplier(value: Supplier) = run {
        check("suppliers"); change("suppliers",if(value.id.isBlank())"Supplier created" else "Supplier updated",value.name) { book ->
            book.copy(suppliers=if(value.id.isBlank())book.suppliers+value.copy(id="sup-${now()}-${book.suppliers.size}") else book.suppliers.map{if(it.id==value.id ?: "") value else it})
        }
    }
    fun supplierQuote(value: SupplierQuote) = run {
        change("suppliers","Supplier quotation saved",value.reference) { book ->
            val id=value.id.ifBlank{"sq-${now()}-${book.business?.currencyCode.orEmpty()}-${(book.supplierQuotes.size+1).toString().padStart(4,'0')}"}
            val saved=SupplierPricingPolicy.validate(value.copy(id=id),book.business?.currencyCode.orEmpty()).copy(eventId=0,actorId=user.value?.id.orEmpty())
            // Any quote with the same id is dropped first, so saving again replaces rather than
            // duplicates.
            book.copy(supplierQuotes=book.supplierQuotes.filterNot{it.id==saved.id}+saved)
        }
    }

    fun staffStatus(id: String, active: Boolean) = run {
        change("users",if(active)"Staff reactivated" else "Staff suspended", "Staff ID: $id") { book ->
            if (!book.users.any{it.id == user.value?.id && it.owner})
                throw IllegalArgumentException("Only the owner can change staff access")
            // Only a non-owner staff member with this id may be changed
            if (!book.users.any{it.id==id && !it.owner})
                throw IllegalArgumentException("Owner access cannot be suspended")
            book.copy(users=book.users.map{if(it.id==id) it.copy(active=active) else it})
        }
    }
}
