package zw.co.zimbiz.feature

import androidx.lifecycle.ViewModel
import java.math.BigDecimal
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import zw.co.zimbiz.core.domain.Pos
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.dec

class BizViewModel : ViewModel() {

    val user = MutableStateFlow<LocalUser?>(null)
    // Pending stock-take tallies: user id, product id, counted quantity.
    private val countWrites = Channel<Triple<String, String, String>>(Channel.UNLIMITED)

    private fun saveProductBook(product: Product, model: BizViewModel, old: Book): Book {
        Validation.product(product)
        if (product.name.isBlank() || dec(product.cost).signum() < 0 ||
            dec(product.price).signum() < 0 || dec(product.threshold).signum() < 0)
            throw IllegalArgumentException("Check name and prices")

        val existing = old.products.find { p -> p.id == product.id }

        // Quantity may only be re-saved unchanged, compared by numeric value, so "5" and "5.00"
        // are equal; stock changes must go through adjust or a count so they carry a reason.
        require(existing == null || dec(existing.quantity).compareTo(dec(product.quantity)) == 0) {
            "Use Stock in / out / correction to change quantity with a reason"
        }

        // Changing price, cost or currency on an existing product needs the "prices" permission;
        // new products skip this check.
        if (existing != null && (existing.price != product.price || existing.cost != product.cost ||
                existing.currency != product.currency)) {
            model.check("prices")
        }

        // The plan check applies only to new products, so edits still work after the plan expires
        // or the limit is reached.
        if (existing == null && (!Rules.active(old.business!!) || old.products.size >= Rules.limit(old.business)))
            throw IllegalArgumentException("Product limit reached or plan expired")

        // Blank SKUs and barcodes are never compared, so many products may leave them empty; the
        // product's own id is excluded so re-saving it does not clash.
        if (product.sku.isNotBlank() && old.products.any { p -> p.id != product.id && p.sku == product.sku })
            throw IllegalArgumentException("SKU already exists")

        if (product.barcode.isNotBlank() && old.products.any { p -> p.id != product.id && p.barcode == product.barcode })
            throw IllegalArgumentException("Another product already uses this barcode")

        if (dec(product.quantity).signum() < 0 && !old.business!!.negativeStock)
            throw IllegalArgumentException("Stock cannot be negative")

        val quantity = dec(product.quantity)
        val previous = existing?.quantity?.let { q -> dec(q) } ?: BigDecimal.ZERO
        // For a new product the delta is the full opening quantity, e.g. 12 gives a +12 "Opening
        // stock" movement; for an existing product the delta is zero, because the require above
        // forbids a quantity change.
        val delta = quantity.subtract(previous)

        // Replaces any product with the same id rather than adding a duplicate, and stamps
        // updatedAt with the current time.
        return old.copy(
            products = old.products.filterNot { p -> p.id == product.id } + product.copy(updatedAt = System.currentTimeMillis()),
            movements = old.movements + listOfNotNull(
                if (delta.signum() != 0)
                    Movement(productId = product.id, delta = delta.toPlainString(),
                        reason = if (existing == null) "Opening stock" else "Product stock correction")
                else null,
            ),
        )
    }

    /** Adjusts a product's stock; product name, category and note form the recorded reason. */
    fun adjust(p: Product, delta: String, category: String, note: String) = run {
        // Blank parts are dropped, e.g. "Soap", "Damaged", "" gives "Soap: Damaged".
        val reason = listOf(p.name, category, note.trim()).filter { x -> x.isNotBlank() }.joinToString(": ")
        val model = this@BizViewModel
        model.change("inventory", "Stock adjustment", reason) { book ->
            StockControl.adjust(book, p.id, delta, category, note)
        }
    }

    // ---- Stock take ---------------------------------------------------------------------
    /** Opens a stock count for the current user. */
    fun startStockTake() = run {
        val model = this@BizViewModel
        model.change("inventory", "Stock count started") { book ->
            val user = model.user.value
            StockControl.startCount(book, user!!.id)
        }
    }

    /** Queues one counted quantity, if a user is signed in and may manage inventory. */
    fun recordCount(productId: String, counted: String) {
        // Counts are silently dropped when no user is signed in or the user lacks inventory
        // access.
        val user = user.value ?: return
        if (!can("inventory")) return
        // The channel is unlimited, so trySend does not fail for lack of space.
        countWrites.trySend(Triple(user.id, productId, counted))
    }

    /** Posts the open stock count under the given reference. */
    fun finishStockTake(reference: String) = run {
        val model = this@BizViewModel
        model.change("inventory", "Stock count posted", reference) { book ->
            val user = model.user.value
            StockControl.finishCount(book, user!!.id, reference)
        }
    }
    fun cancelStockTake() = run {
        val model = this@BizViewModel
        model.change("inventory", "Stock count cancelled") { book ->
            StockControl.cancelCount(book)
        }
    }

    /** Parks the basket under a label for the current user, then calls [onParked]. */
    fun parkSale(draft: CheckoutDraft, label: String, onParked: () -> Unit) = run {
        val model = this@BizViewModel
        model.change("sales", "Sale parked", label) { book ->
            Pos.park(book, model.user.value!!.id, model.user.value!!.name, label, draft)
        }
        // Runs right after change is called, whether or not the park succeeded.
        onParked()
    }

}
