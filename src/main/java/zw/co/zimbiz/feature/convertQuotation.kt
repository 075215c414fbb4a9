package zw.co.zimbiz.feature

import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Payment

/**
 * Any employee with reports access may convert a quotation, or the employee who made it, matched
 * by staff id or by name.
 */
suspend fun BizViewModel.convertQuotation(method: String, quoteId: String, paid: String) {
    require(method in Purchasing.methods)
    change(
        "sales",
        "Quotation converted",
        quoteId
    ) { book ->
        val sale = book.drafts.first { draft -> draft.id == quoteId }
        require(
            can("reports")
                || sale.createdByUserId == user.value?.id
                || sale.staff == user.value?.name
        ) { "This quotation belongs to another employee" }
        // The quote's lines, tax, due date and customer are carried over, but only one payment of
        // the given method is taken.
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
