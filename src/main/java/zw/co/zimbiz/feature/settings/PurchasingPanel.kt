/*
 * Renders a purchasing screen where a permitted user builds a supplier delivery line by line,
 * submits it through the view model, and pays off purchases that still carry a balance. Form
 * inputs are held in saveable state. The draft lines are kept as JSON text and decoded into a list
 * whenever that text changes. On submit the panel records the view model's current success
 * revision and clears the draft only once a higher revision arrives. The lower section lists
 * purchases with a positive balance and opens a payment form for the one picked.
 */
package zw.co.zimbiz.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import zw.co.zimbiz.core.domain.Purchasing
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.PurchaseLine
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.SelectionField
import zw.co.zimbiz.feature.Tile
import java.math.BigDecimal
import java.time.LocalDate

@Composable
fun PurchasingPanel(vm: BizViewModel, book: Book) {
    // Either permission is enough to see the panel, but receiving stock below also needs both
    // inventory and prices, and each pay button is enabled only with expenses.
    if (!vm.can("inventory") && !vm.can("expenses")) { Text("Ask the owner for purchasing access."); return }
    // Callers must pass a book whose business is set, because the non-null assertion throws
    // otherwise.
    val business = book.business!!
    // Becomes an empty string when there are no suppliers, and in that case the receiving form
    // below is not shown.
    var supplierId by rememberSaveable { mutableStateOf(business.suppliers.firstOrNull()?.id ?: "") }
    var productId by rememberSaveable { mutableStateOf(book.products.firstOrNull { it.active }?.id ?: "") }
    var reference by rememberSaveable { mutableStateOf("") }; var currency by rememberSaveable { mutableStateOf(business.currency) }
    var quantity by rememberSaveable { mutableStateOf("") }; var unitCost by rememberSaveable { mutableStateOf("") }
    var paid by rememberSaveable { mutableStateOf("0") }; var dueDate by rememberSaveable { mutableStateOf("") }
    var method by rememberSaveable { mutableStateOf("Cash") }
    // The draft lines are stored as JSON text, starting as an empty array.
    var serializedLines by rememberSaveable { mutableStateOf("[]") }
    // The id stays fixed for the current draft and is replaced only by the reset effect after a
    // newer successful revision.
    var purchaseId by rememberSaveable { mutableStateOf(id()) }
    // The text is decoded again only when it changes, not on every recomposition.
    val lines = remember(serializedLines) { Json.decodeFromString(ListSerializer(PurchaseLine.serializer()), serializedLines) }
    // The error and the selected purchase use plain remember, so unlike the form fields they are
    // not restored after the activity is recreated.
    var error by remember { mutableStateOf("") }
    var selectedPurchase by remember { mutableStateOf<Purchase?>(null) }
    val successRevision by vm.successRevision.collectAsStateWithLifecycle()
    // Null means no submission is waiting for a result.
    var submittedRevision by remember { mutableStateOf<Long?>(null) }
    // Reset the form once a newer successful revision arrives after submitting.
    LaunchedEffect(successRevision) { if (submittedRevision != null && successRevision > submittedRevision!!) { serializedLines = "[]"; reference = ""; paid = "0"; purchaseId = id(); submittedRevision = null } }

    Text("Receive stock and pay suppliers", style = MaterialTheme.typography.headlineSmall)
    Text("Record goods actually received. Stock, weighted average cost and the supplier balance update together. Do not also enter these payments as expenses.")

    if (vm.can("inventory") && vm.can("prices")) {
        if (business.suppliers.isEmpty() || book.products.none { it.active }) Text("Add a supplier and products before receiving stock.")
        else {
            val activeSuppliers = business.suppliers.filter { it.active }
            SelectionField("Supplier", activeSuppliers.map { it.name }, activeSuppliers.firstOrNull { it.id == supplierId }?.name ?: "Choose supplier") { name -> supplierId = activeSuppliers.first { it.name == name }.id }
            Field("Supplier invoice / delivery reference", reference) { reference = it }
            // Currency is locked while any line exists, because each line's unit cost was entered
            // in the current currency.
            Choice("Purchase currency", listOf("USD", "ZiG"), currency) { if (lines.isEmpty()) currency = it else error = "Remove the items before changing currency." }
            val products = book.products.filter { it.active }
            // The label falls back to the first six characters of the id when the SKU is blank. If
            // two products produce the same label, associateBy keeps only the last of them.
            val productChoices = products.associateBy { "${it.name} • ${it.sku.ifBlank { it.id.take(6) }}" }
            val selectedLabel = productChoices.entries.firstOrNull { it.value.id == productId }?.key ?: "Choose product"
            SelectionField("Product received", productChoices.keys.toList(), selectedLabel) { productId = productChoices.getValue(it).id }
            Field("Received quantity", quantity, true) { quantity = it }
            Field("Unit cost in $currency", unitCost, true) { unitCost = it }
            Action("Add received item") {
                runCatching {
                    // The format is checked first, and quantity allows three decimal places.
                    zw.co.zimbiz.core.domain.Validation.decimal(quantity, scale = 3); zw.co.zimbiz.core.domain.Validation.decimal(unitCost)
                    require(dec(quantity).signum() > 0) { "Quantity must be positive" }
                    // Each product appears at most once per draft, so removal by productId on the
                    // item rows removes exactly one line.
                    require(lines.none { it.productId == productId }) { "Remove the existing item before changing its quantity" }
                    // Any exception in this block, including a product id not found in the active
                    // list, ends up as the error text shown below.
                    val product = products.first { it.id == productId }; val updated = lines + PurchaseLine(product.id, product.name, quantity, unitCost)
                    serializedLines = Json.encodeToString(ListSerializer(PurchaseLine.serializer()), updated); quantity = ""; unitCost = ""; error = ""
                }.onFailure { error = it.message.orEmpty() }
            }
            lines.forEach { line -> Text("${line.name} • ${line.quantity} × $currency ${line.unitCost}"); TextButton(onClick = { serializedLines = Json.encodeToString(ListSerializer(PurchaseLine.serializer()), lines.filterNot { it.productId == line.productId }) }) { Text("Remove ${line.name}") } }
            // Each line's cost goes through money before it is added, so the total is a sum of
            // per-line rounded amounts rather than the raw sum rounded once.
            val total = lines.fold(BigDecimal.ZERO) { acc, line -> acc + dec(money(dec(line.quantity) * dec(line.unitCost))) }
            Text("Purchase total: $currency ${money(total)}", style = MaterialTheme.typography.titleLarge)
            Field("Amount paid now", paid, true) { paid = it }; Choice("Payment method", Purchasing.methods, method) { method = it }
            Field("Payment due (YYYY-MM-DD, optional)", dueDate) { dueDate = it }
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            Action("Confirm goods received", lines.isNotEmpty()) {
                // The current revision is captured before the call so that the reset effect can
                // tell whether a later success has arrived.
                submittedRevision = successRevision
                vm.receivePurchase(Purchase(purchaseId, supplierId, reference.trim(), currency, business.rate, lines, dueDate.trim(), ""), paid, method)
            }
        }
    }
    Text("Unpaid supplier invoices", style = MaterialTheme.typography.titleLarge)
    // A purchase is listed only while Purchasing.balance for it is above zero.
    val unpaid = business.purchases.filter { Purchasing.balance(book, it.id).signum() > 0 }
    if (unpaid.isEmpty()) Text("No unpaid supplier invoices.")
    // The list is shown in the reverse of the stored purchase order.
    unpaid.reversed().forEach { purchase ->
        val overdue = purchase.due.isNotBlank() && LocalDate.parse(purchase.due).isBefore(LocalDate.now())
        Tile("${purchase.reference} • ${business.suppliers.firstOrNull{it.id == purchase.supplierId}?.name}", "${purchase.currency} ${money(Purchasing.balance(book, purchase.id))} unpaid${if (overdue) " • Overdue" else ""}")
        Action("Pay ${purchase.reference}", vm.can("expenses")) { selectedPurchase = purchase }
    }
    // Supplier payments are counted as the payables entries with a negative amount.
    Text("${business.purchases.size} received deliveries • ${business.payables.count { dec(it.amount).signum() < 0 }} supplier payments recorded")

    // The amount field is prefilled with the current balance, and the method with Cash.
    selectedPurchase?.let { purchase ->
        Form(vm, "Pay supplier ${purchase.reference}", listOf("Amount in ${purchase.currency}", "Payment method", "Payment reference"), listOf(money(Purchasing.balance(book, purchase.id)), "Cash", ""), { selectedPurchase = null }) { values -> vm.paySupplier(purchase.id, values[0], values[1], values[2]) }
    }
}
