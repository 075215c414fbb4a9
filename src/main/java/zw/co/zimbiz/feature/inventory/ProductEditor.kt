/*
 * Shows a full-screen dialog that creates a new product or edits a given one, holding each form
 * field in its own state seeded from one starting Product. Field errors stay hidden until the
 * first save attempt. Saving builds a Product from the fields, checks it with Validation.product
 * and passes it to vm.product. The dialog closes only after vm.successRevision rises above the
 * value recorded at that save.
 */
package zw.co.zimbiz.feature.inventory

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.Toggle

@Composable
fun ProductEditor(vm: BizViewModel, product: Product?, currency: String, close: () -> Unit) {
    // Built once per composition with no key, so a different product passed later does not reset
    // the form. A null product gives a blank product in the caller's currency.
    val initial = remember { product ?: Product(name = "", cost = "", price = "", currency = currency) }
    // Form fields, saved and savedRevision survive configuration changes through rememberSaveable;
    // attempted and localError use plain remember and reset then.
    val name = rememberSaveable { mutableStateOf(initial.name) }
    val cost = rememberSaveable { mutableStateOf(initial.cost) }
    val price = rememberSaveable { mutableStateOf(initial.price) }
    val quantity = rememberSaveable { mutableStateOf(initial.quantity) }
    val productCurrency = rememberSaveable { mutableStateOf(initial.currency) }
    val category = rememberSaveable { mutableStateOf(initial.category) }
    val sku = rememberSaveable { mutableStateOf(initial.sku) }
    val barcode = rememberSaveable { mutableStateOf(initial.barcode) }
    val unit = rememberSaveable { mutableStateOf(initial.unit) }
    val threshold = rememberSaveable { mutableStateOf(initial.threshold) }
    val reorder = rememberSaveable { mutableStateOf(initial.reorder) }
    val supplier = rememberSaveable { mutableStateOf(initial.supplier) }
    val active = rememberSaveable { mutableStateOf(initial.active) }
    val details = rememberSaveable { mutableStateOf(false) }
    val attempted = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf<String?>(null) }
    val saved = rememberSaveable { mutableStateOf(false) }
    val revision = vm.successRevision.collectAsStateWithLifecycle()
    // Seeded with the current revision so that successes from before this dialog opened can never
    // match the close check.
    val savedRevision = rememberSaveable { mutableLongStateOf(revision.value) }
    val busy = vm.busy.collectAsStateWithLifecycle()

    // Close once a save started here has been confirmed by a newer success revision.
    LaunchedEffect(revision.value) {
        // Example: save is tapped while revision is 4, so savedRevision becomes 4. If the view
        // model then emits 5, 5 > 4 and the dialog closes. If revision stays at 4, the dialog
        // stays open. The saved check means a rise in revision with no save from here does not
        // close it.
        if (saved.value && revision.value > savedRevision.longValue) close()
    }

    // Contents are null when the scan returns nothing, and the barcode is then left as it was.
    // Scanned text is trimmed before it is stored.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { barcode.value = it.trim() }
    }

    // Returns the message of whatever Validation.decimal throws for this value at the given scale.
    // It returns null before any save attempt, when the value passes, or when the exception has no
    // message. Money fields use the default of 2 decimals, and quantity fields pass 3.
    fun numberError(value: String, decimals: Int = 2) =
        if (!attempted.value) null else runCatching { Validation.decimal(value, scale = decimals) }.exceptionOrNull()?.message

    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            Page(if (product == null) "Add product" else "Edit product") {
                TextButton(onClick = close) { Text("Cancel") }
                Text("Start with the essentials. You can add more details later.")
                Field("Product name", name.value, error = if (attempted.value && name.value.isBlank()) "Enter a product name" else null, onValue = { name.value = it })
                Choice("Currency", listOf("USD","ZiG"), productCurrency.value) { productCurrency.value = it }
                Field("Cost price", cost.value, decimal = true, error = numberError(cost.value), onValue = { cost.value = it })
                Text("What you paid for one unit. Used to estimate profit.", style = MaterialTheme.typography.bodySmall)
                Field("Selling price", price.value, decimal = true, error = numberError(price.value), onValue = { price.value = it })
                // An opening quantity can only be entered for a new product. When editing,
                // quantity keeps initial's value and is copied back unchanged at save.
                if (product == null) Field("Opening quantity", quantity.value, decimal = true, error = numberError(quantity.value, 3), onValue = { quantity.value = it })
                else Text("In stock: ${initial.quantity} ${initial.unit}. Use Stock in / out to change quantities with a reason.")
                Toggle("More product details", details.value) { details.value = it }
                if (details.value) {
                    Field("Category", category.value, onValue = { category.value = it })
                    Field("Unit (each, kg, litre…)", unit.value, onValue = { unit.value = it })
                    Field("SKU (optional)", sku.value, onValue = { sku.value = it })
                    Field("Barcode (optional)", barcode.value, onValue = { barcode.value = it })
                    OutlinedButton(onClick = { scanner.launch(ScanOptions().setPrompt("Scan the product's barcode").setBeepEnabled(true)) }) { Text("Scan barcode") }
                    Field("Low-stock threshold", threshold.value, decimal = true, error = numberError(threshold.value, 3), onValue = { threshold.value = it })
                    Field("Reorder quantity", reorder.value, decimal = true, error = numberError(reorder.value, 3), onValue = { reorder.value = it })
                    Field("Supplier (optional)", supplier.value, onValue = { supplier.value = it })
                    Toggle("Available for sale", active.value) { active.value = it }
                }
                // Holds the message from the last failed product validation and is cleared by a
                // successful one.
                localError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Disabled while vm.busy is true.
                Action("Save product", enabled = !busy.value) {
                    // Set before validating, so field-level errors appear even when the
                    // whole-product check fails.
                    attempted.value = true
                    // Copying from initial keeps any Product properties not listed here. Only the
                    // name is trimmed, and the numeric fields are passed as raw text.
                    val next = initial.copy(name = name.value.trim(), currency = productCurrency.value, cost = cost.value, price = price.value, quantity = quantity.value, category = category.value, unit = unit.value, sku = sku.value, barcode = barcode.value, threshold = threshold.value, reorder = reorder.value, supplier = supplier.value, active = active.value)
                    // Validation.product reports a problem by throwing, and its message becomes
                    // the error text shown.
                    runCatching { Validation.product(next) }
                        .onSuccess {
                            // Recorded before vm.product is called, so only a revision raised
                            // after this point satisfies the close check.
                            savedRevision.longValue = revision.value
                            saved.value = true
                            localError.value = null
                            vm.product(next)
                        }
                        .onFailure {
                            localError.value = it.message
                            // Opens the details section so errors in hidden fields such as
                            // threshold or reorder become visible.
                            details.value = true
                        }
                }
            }
        }
    }
}
