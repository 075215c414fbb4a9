/*
 * Shows a full-screen product dialog with stock figures, margin, reorder guidance and recent
 * movements, and hosts a stock adjustment dialog. ProductDetail takes its figures from the Book
 * and Product. It remembers the 30-day sales lookup and the filtered movement list, keyed by the
 * book lists and the product id, and flips a local flag that shows AdjustStockDialog.
 * AdjustStockDialog keeps its form in local state, checks the quantity and the resulting stock
 * level, and calls vm.adjust. It closes itself once the view model's successRevision rises above
 * the value it captured when Save was pressed. Permission checks through vm.can hide the profit
 * figures and the inventory actions.
 */
package zw.co.zimbiz.feature.inventory

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.math.RoundingMode
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.feature.AttachmentThumbnail
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Page

/**
 * Milliseconds in one day, used to build the 30-day sales window.
 */
private const val DAY = 86_400_000L

/**
 * Product detail page: recent sales, stock cover, margin and reorder guidance,
 * recent stock movements, and the stock in/out adjust action.
 */
@Composable
fun ProductDetail(
    vm: BizViewModel,
    book: Book,
    product: Product,
    close: () -> Unit,
    onEdit: () -> Unit,
) {
    // Set by the Stock in / out action and cleared by the adjust dialog's close callback; that
    // dialog is composed after the product Dialog, outside it.
    var adjusting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Opens the system document picker; a cancelled pick gives a null uri, which is ignored,
    // otherwise the chosen document goes to vm.attachProduct with the current context.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.attachProduct(context, product, uri) }
    // Recomputed on each composition, but sold30 below is remembered only by book.sales and
    // product.id, so it keeps the cutoff from when those last changed.
    val thirtyDaysAgo = System.currentTimeMillis() - 30 * DAY
    val sold30 = remember(book.sales, product.id) {
        // soldSince returns totals keyed by product id; a product with no entry in that map counts
        // as zero sold.
        StockControl.soldSince(book, thirtyDaysAgo)[product.id] ?: java.math.BigDecimal.ZERO
    }
    // On-hand quantity as a decimal so it can be compared with the threshold and multiplied by
    // cost.
    val onHand = dec(product.quantity)
    // Cover is derived from on-hand stock, units sold and the 30-day span; a null result is shown
    // as having no run-out estimate.
    val cover = StockControl.daysOfCover(onHand, sold30, 30)
    // Newest 15 movements for this product, recomputed only when the movement list or product id
    // changes.
    val history = remember(book.movements, product.id) {
        book.movements.filter { it.productId == product.id }
            .sortedByDescending { it.time }
            .take(15)
    }

    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // usePlatformDefaultWidth is off so the dialog fills the screen, and safeDrawingPadding
        // keeps the content clear of the system bars.
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            Page(title = product.name) {
                TextButton(onClick = close) { Text("Close") }
                AttachmentThumbnail(path = product.image, description = product.name)
                // listOfNotNull drops a null category, and blank SKU or barcode values become null
                // first, so only present parts are joined; e.g. category "Drinks", blank SKU,
                // barcode "123" gives "Drinks • Barcode 123".
                Text(
                    listOfNotNull(
                        product.category,
                        product.sku.takeIf { it.isNotBlank() }?.let { "SKU $it" },
                        product.barcode.takeIf { it.isNotBlank() }?.let { "Barcode $it" },
                    ).joinToString(" • "),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (!product.active) {
                    Text("Not available for sale", color = MaterialTheme.colorScheme.error)
                }

                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    ),
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Tracking counts as on unless the business explicitly sets inventory to
                        // false; a null business keeps it on.
                        val trackInventory = book.business?.inventory != false
                        Text(
                            "In stock: ${product.quantity} ${product.unit}",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        // Warns at or below the threshold; e.g. threshold 5 and 5 on hand shows
                        // Running low, while 0 or less shows Out of stock.
                        if (trackInventory && onHand <= dec(product.threshold)) {
                            Text(
                                if (onHand.signum() <= 0) {
                                    "Out of stock"
                                } else {
                                    "Running low (low-stock level ${product.threshold})"
                                },
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Text("Sold in the last 30 days: ${StockControl.quantity(sold30)} ${product.unit}")
                        Text(
                            when {
                                cover == null -> "No sales in 30 days, so no run-out estimate"
                                // Order matters: a null cover is checked first, so an out-of-stock
                                // product with no recent sales shows the no-estimate text.
                                onHand.signum() <= 0 -> "Already out of stock"
                                else -> "Lasts about $cover days at the recent rate"
                            },
                        )
                        Text("Selling price: ${product.currency} ${product.price}")
                        // Profitability is hidden for roles without `profit`.
                        if (vm.can("profit")) {
                            // Margin per unit is price minus cost and can be negative when cost
                            // exceeds price.
                            val marginAmount = dec(product.price).subtract(dec(product.cost))
                            // Margin as a percentage of selling price, rounded half-up to one
                            // decimal; e.g. price 10 and cost 7.5 give 2.5 × 100 / 10 = 25.0%. A
                            // zero or negative price gives null, so the percentage is omitted and
                            // division by zero is avoided.
                            val marginPct = if (dec(product.price) > java.math.BigDecimal.ZERO) {
                                marginAmount.multiply(java.math.BigDecimal(100))
                                    .divide(dec(product.price), 1, RoundingMode.HALF_UP)
                            } else {
                                null
                            }
                            Text(
                                "Cost: ${product.currency} ${product.cost} • " +
                                    "Margin ${product.currency} ${money(marginAmount)}" +
                                    (marginPct?.let { " ($it%)" } ?: ""),
                            )
                            // Cash tied up in stock, valued at cost.
                            Text(
                                "Stock value at cost: ${product.currency} " +
                                    money(onHand.max(java.math.BigDecimal.ZERO)
                                        .multiply(dec(product.cost))),
                            )
                        }
                        // The supplier suffix is appended only when the supplier is not blank.
                        Text(
                            "Reorder ${product.reorder} ${product.unit} when at or below " +
                                "${product.threshold}" +
                                if (product.supplier.isNotBlank()) {
                                    " • Supplier: ${product.supplier}"
                                } else {
                                    ""
                                },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // The stock, edit and photo actions are shown only to roles with the inventory
                // permission.
                if (vm.can("inventory")) {
                    val tracking = book.business?.inventory != false
                    // The button stays visible but disabled when tracking is off, with the note
                    // below giving the reason.
                    Action("Stock in / out", enabled = tracking) { adjusting = true }
                    if (!tracking) {
                        Text(
                            "Inventory tracking is turned off in business settings.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    OutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
                        Text("Edit details")
                    }
                    // The picker is limited to image MIME types; the label depends on whether the
                    // product already has an image path.
                    OutlinedButton(
                        onClick = { photoPicker.launch(arrayOf("image/*")) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (product.image == null) "Add product photo"
                            else "Replace product photo",
                        )
                    }
                }

                Text("Recent stock history", style = MaterialTheme.typography.titleLarge)
                if (history.isEmpty()) {
                    Text("No stock movements recorded yet.")
                }
                // A positive delta gets an explicit plus sign, so "5" shows as "+5" in the primary
                // colour and "-2" stays as is in the error colour; zero shows unsigned in the
                // primary colour.
                history.forEach { movement ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            if (dec(movement.delta).signum() > 0) "+${movement.delta}" else movement.delta,
                            modifier = Modifier.width(72.dp),
                            color = if (dec(movement.delta).signum() < 0) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.primary
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(movement.reason, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                date(movement.time),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    HorizontalDivider()
                }
                Text(
                    "Full history: Reports → Stock movement history.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    if (adjusting) {
        // Negative stock is allowed only when the business explicitly sets negativeStock to true;
        // a null business disallows it.
        AdjustStockDialog(
            vm = vm,
            product = product,
            negativeAllowed = book.business?.negativeStock == true,
            close = { adjusting = false },
        )
    }
}

/** Stock in / out with a reason and an optional note. */
@Composable
fun AdjustStockDialog(
    vm: BizViewModel,
    product: Product,
    negativeAllowed: Boolean,
    close: () -> Unit,
) {
    // Direction is held as its label string and compared against the same literals below, so the
    // Choice option labels must match them exactly.
    var direction by remember { mutableStateOf("Stock out") }
    var amount by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Close only on this adjustment's success (revision bump), not on any
    // unrelated success.
    var submitted by remember { mutableStateOf(false) }
    val revision by vm.successRevision.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Baseline revision, taken at first composition and overwritten on each Save press.
    var submittedAt by remember { mutableLongStateOf(revision) }
    // Runs again whenever revision changes; it closes only after Save has been pressed and a
    // revision newer than the one captured at that press has arrived.
    LaunchedEffect(revision) {
        if (submitted && revision > submittedAt) close() // success
    }

    // The reason options depend on the direction; the Direction Choice clears the reason on a
    // switch, so a reason from the other list is not kept.
    val options = if (direction == "Stock in") {
        StockControl.stockIn
    } else {
        StockControl.stockOut
    }
    // Valid only if Validation.decimal accepts the text at scale 3 without throwing and the value
    // is strictly positive; the && means dec is not called on text that failed validation.
    val amountOk = runCatching { Validation.decimal(amount, scale = 3) }
        .isSuccess && dec(amount).signum() > 0
    // Stock out is sent as a negative delta by prefixing a minus, e.g. amount "2.5" becomes
    // "-2.5".
    val delta = if (direction == "Stock in") amount else "-$amount"
    // Preview of the resulting stock; e.g. quantity 4 with stock out 6 gives -2, which triggers
    // the stock error unless negative stock is allowed.
    val newQuantity = if (amountOk) dec(product.quantity).add(dec(delta)) else null
    // Going below zero is blocked unless the business allows negative stock.
    val stockError = when {
        // The format error appears only once something is typed; an empty field shows no error,
        // but Save stays disabled because amountOk is false.
        amount.isNotBlank() && !amountOk -> "Enter a positive number with up to 3 decimal places"
        newQuantity != null && newQuantity.signum() < 0 && !negativeAllowed ->
            "Only ${product.quantity} ${product.unit} in stock"
        else -> null
    }
    // Save records the current revision before calling vm.adjust so the effect above can detect a
    // later rise. It is enabled only when the view model is not busy, the amount is valid, a
    // reason is chosen and there is no stock error.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Stock in / out: ${product.name}") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Choice(
                    label = "Direction",
                    options = listOf("Stock in", "Stock out"),
                    value = direction,
                    onChange = {
                        if (it != direction) reason = ""
                        direction = it
                    },
                )
                Field(
                    "Quantity (${product.unit})", amount,
                    true, error = stockError,
                ) { amount = it }
                Choice(
                    label = "Reason",
                    options = options,
                    value = reason,
                    onChange = { reason = it },
                )
                Field("Note (optional)", note) { note = it }
                // Shown only for a Received stock-in.
                if (direction == "Stock in" && reason == "Received") {
                    Text(
                        "For supplier deliveries with costs and amounts owed, use " +
                            "More → Purchasing instead, so cost and supplier balance update.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The preview line is shown only when the amount is valid, because newQuantity is
                // null otherwise.
                newQuantity?.let {
                    Text(
                        "New quantity: ${it.toPlainString()} ${product.unit}",
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    submittedAt = revision
                    submitted = true
                    vm.adjust(product, delta, reason, note)
                },
                enabled = !busy && amountOk && reason.isNotBlank() && stockError == null,
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = close) { Text("Cancel") }
        },
    )
}
