package zw.co.zimbiz.feature.sales

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.LocalDate
import java.time.ZoneId
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.domain.Pos
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.Customer
import zw.co.zimbiz.feature.BizViewModel

private suspend fun submitSale(
    book: Book,
    cart: SnapshotStateMap<String, String>,
    tenderResult: Result<Pos.Tender>,
    vm: BizViewModel,
    draftId: String,
    currency: MutableState<String>,
    discount: MutableState<String>,
    due: MutableState<String>,
    customer: MutableState<Customer?>,
    notes: MutableState<String>,
    tax: MutableState<String>,
    onReceipt: (String) -> Unit,
    onNewSession: (CheckoutDraft) -> Unit,
    business: Business,
) {
    // Cart lines are priced and discounted against the book before anything is recorded.
    val sale =
        Ledger.discount(
            book = book,
            cart = cart,
            currency = currency.value,
            discount = discount.value,
        )
    // Throws here if tendering failed, so no sale is recorded without a tender.
    val tender = tenderResult.getOrThrow()
    // Due date as epoch millis at the start of the day in the local zone; null when left blank.
    val dueMillis =
        due.value
            .takeUnless(String::isBlank)
            ?.let(LocalDate::parse)
            ?.atStartOfDay(ZoneId.systemDefault())
            ?.toInstant()
            ?.toEpochMilli()
    vm.sale(
        lines = sale,
        currency = currency.value,
        payments = tender.payments,
        customerId = customer.value?.id,
        notes = notes.value,
        dueDate = dueMillis,
        tax = tax.value,
        draftId = draftId,
        tendered = tender.tendered,
    ) {
        // Receipt label assumes the book still holds the count before this sale, so three earlier
        // sales give S-4.
        onReceipt("S-${book.sales.size + 1}")
        // A fresh draft in the business currency replaces the finished checkout, clearing cart,
        // customer and notes.
        onNewSession(
            CheckoutDraft(
                currency = business.currency,
            ),
        )
    }
}
