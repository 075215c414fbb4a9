/*
 * Renders a supplier screen that only users with inventory permission can use. It shows a
 * searchable list of the business's suppliers, each followed by its recorded quotes, newest first.
 * Two dialogs handle editing a supplier and recording a quote. Three remembered states drive it:
 * the search text filters the list, and two nullable supplier slots each open a form when set and
 * close it when reset to null. Saves go through model.supplier and model.supplierQuote.
 */
package zw.co.zimbiz.feature.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Supplier
import zw.co.zimbiz.core.model.SupplierQuote
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.Tile

@Composable
fun SupplierDirectory(model: BizViewModel, book: Book) {
    // Without the permission only this notice shows, and the rest of the composable is skipped.
    if (!model.can("inventory")) {
        Text("Ask the owner for inventory permission to manage suppliers.")
        return
    }
    // Expects a loaded business. A null business throws here.
    val business = book.business!!
    var selectedSupplier by remember { mutableStateOf<Supplier?>(null) }
    var quoteSupplier by remember { mutableStateOf<Supplier?>(null) }
    var query by remember { mutableStateOf("") }
    Text("Suppliers and offers", style = MaterialTheme.typography.headlineSmall)
    Text("Keep supplier contacts and quoted prices together. Recording an offer does not change stock or record a purchase.")
    // A blank Supplier opens the same details form used for editing, so adding and editing share
    // one save path.
    Action("Add supplier") { selectedSupplier = Supplier(name = "") }
    Field("Search suppliers", query) { query = it }
    if (business.suppliers.isEmpty()) {
        Text("Add your first supplier to start comparing offers.")
    }
    // Names match case-insensitively but phones match exactly. An empty query matches every
    // supplier; for example, "ltd" finds "ACME LTD".
    business.suppliers
        .filter { it.name.contains(query, ignoreCase = true) || it.phone.contains(query) }
        .forEach { supplier ->
            Tile(
                supplier.name,
                listOf(supplier.phone, supplier.address).filter { it.isNotBlank() }.joinToString(" • ")
            ) { selectedSupplier = supplier }
            Action("Record offer from ${supplier.name}") { quoteSupplier = supplier }
            // Quotes are matched by supplierId and sorted by created. A non-blank validUntil is
            // parsed as an ISO yyyy-MM-dd date, so any other format throws while composing. An
            // offer valid until today does not count as expired.
            business.supplierQuotes
                .filter { it.supplierId == supplier.id }
                .sortedByDescending { it.created }
                .forEach { quote ->
                    val expired = quote.validUntil.isNotBlank() &&
                        LocalDate.parse(quote.validUntil).isBefore(LocalDate.now())
                    Text("${quote.reference} • ${quote.currency} ${quote.amount}", style = MaterialTheme.typography.titleMedium)
                    Text(quote.description)
                    Text(
                        quote.status +
                            (if (expired) " • Expired" else "") +
                            (if (quote.validUntil.isNotBlank()) " • Valid until ${quote.validUntil}" else " • No expiry recorded")
                    )
                    // Picking an option saves a copy of the quote with only its status replaced.
                    Choice("Offer status", listOf("Received", "Shortlisted", "Declined"), quote.status) {
                        model.supplierQuote(quote.copy(status = it))
                    }
                }
            HorizontalDivider()
        }
    selectedSupplier?.let { supplier ->
        Form(
            model,
            "Supplier details",
            listOf("Name", "Phone", "Address", "Notes"),
            listOf(
                supplier.name,
                supplier.phone,
                supplier.address,
                supplier.notes
            ),
            { selectedSupplier = null }
        ) {
            // Values arrive in label order and each is trimmed. The copy keeps the supplier's
            // other properties, including its id.
            model.supplier(
                supplier.copy(
                    name = it[0].trim(),
                    phone = it[1].trim(),
                    address = it[2].trim(),
                    notes = it[3].trim()
                )
            )
        }
    }
    // The quote form starts with the business's currency prefilled and every other field empty.
    quoteSupplier?.let { supplier ->
        Form(
            model,
            "Supplier quotation",
            listOf(
                "Supplier reference",
                "Items and quantities offered",
                "Total quoted amount",
                "Currency (USD or ZiG)",
                "Valid until (YYYY-MM-DD, optional)"
            ),
            listOf("", "", "", business.currency, ""),
            { quoteSupplier = null }
        ) {
            // Amount and currency are passed untrimmed, unlike the other fields. A validUntil left
            // empty stays blank, and the list then shows no expiry.
            model.supplierQuote(
                SupplierQuote(
                    supplierId = supplier.id,
                    reference = it[0].trim(),
                    description = it[1].trim(),
                    amount = it[2],
                    currency = it[3],
                    validUntil = it[4].trim()
                )
            )
        }
    }
}
