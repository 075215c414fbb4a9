/*
 * Validates a supplier, then puts it into the Book's business record through change.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Supplier

/** Saves a supplier, replacing any with the same id. Names must stay distinct. */
internal suspend fun BizViewModel.saveSupplier(value: Supplier) {
    // This check runs before change is called, so an invalid name throws IllegalArgumentException
    // early.
    require(value.name.isNotBlank() && value.name.length <= 200) {
        "Enter a supplier name up to 200 characters"
    }
    change("inventory", "Supplier saved", value.name) { book: Book ->
        val business = book.business!!
        val duplicate = business.suppliers.any {
            // Matching ignores case and skips the same id, so a supplier can be re-saved under its
            // own name.
            it.id != value.id && it.name.equals(value.name, ignoreCase = true)
        }
        require(!duplicate) { "A supplier already has this name" }
        // Removing the old entry and then appending moves an edited supplier to the end of the
        // list.
        val others = business.suppliers.filterNot { it.id == value.id }
        book.copy(business = business.copy(suppliers = others + value))
    }
}
