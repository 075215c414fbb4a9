/*
 * Checks a supplier quotation's fields first, then gives change a function that rechecks it
 * against the current book and stores it.
 */
package zw.co.zimbiz.feature

import java.time.LocalDate
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.SupplierQuote
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

internal suspend fun BizViewModel.saveSupplierQuote(value: SupplierQuote) {
    require(value.reference.isNotBlank() && value.description.isNotBlank()) { "Enter a reference and the items offered" }
    Validation.currency(value.currency)
    Validation.decimal(value.amount)
    val amount = value.amount.toBigDecimalOrNull()
    // Rejects text that does not parse, and rejects zero and negatives, so "0" and "-5" both fail.
    require(amount != null && amount.signum() == 1) { "Enter a positive quoted amount" }
    require(dec(value.amount).scale() <= 2) { "Use at most two decimal places" }
    // A blank value means no expiry date; any other text must parse as an ISO date, or the save
    // throws.
    if (value.validUntil.isNotBlank()) LocalDate.parse(value.validUntil)
    require(value.status in setOf("Received", "Shortlisted", "Declined"))
    change("inventory", "Supplier quotation saved", "${value.reference}: ${value.status}") { book: Book ->
        val business: Business = book.business!!
        require(business.suppliers.any { it.id == value.supplierId }) { "Supplier no longer exists" }
        require(business.supplierQuotes.none {
            // Excluding the quote's own id lets an edit keep its reference; case is ignored, so
            // REF1 and ref1 clash.
            it.id != value.id && it.supplierId == value.supplierId && it.reference.equals(value.reference, ignoreCase = true)
        }) { "This supplier reference is already recorded" }
        // Dropping any quote with the same id before appending makes this an upsert, and the
        // stored amount is normalised through money.
        book.copy(business = business.copy(
            supplierQuotes = business.supplierQuotes.filterNot { it.id == value.id } + value.copy(amount = money(dec(value.amount))))
        )
    }
}
