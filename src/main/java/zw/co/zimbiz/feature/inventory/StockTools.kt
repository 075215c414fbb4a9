/*
 * Compose screens for running a stock count and for planning reorders, both reading from the
 * current Book and sending changes through BizViewModel. StockTakePanel shows one of three things:
 * a permission or settings notice, a start screen with recent count history, or, while a count is
 * open, a filtered and paged list of CountRow cards. Each row saves or clears one product's count
 * with model.recordCount. The panel's dialogs then post the whole count with finishStockTake or
 * drop it with cancelStockTake. ReorderPanel groups the suggestions from StockControl.reorderList
 * by supplier, shows optional cost estimates per currency, and can send a plain-text order list
 * through the Android share sheet.
 */
package zw.co.zimbiz.feature.inventory

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.StockTakeEntry
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Tile
import zw.co.zimbiz.feature.Toggle
import zw.co.zimbiz.feature.BizViewModel

/*
 * Stock take (counting) and reorder planning.
 *
 * Counting stock requires the "inventory" permission; the cost value of the
 * differences additionally requires "profit".
 */
private const val COUNT_PAGE = 30

/**
 * Entry screen for stock counting; the business's open stockTake decides whether the start screen
 * or the counting view is shown, and its entries map, keyed by product id, drives the rows, the
 * progress line and both dialogs.
 */
@Composable
fun StockTakePanel(model: BizViewModel, book: Book) {
    // The book must already have a business here; the !! throws if it is null.
    val business = book.business!!
    val take = business.stockTake
    var search by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("All") }
    var uncountedOnly by rememberSaveable { mutableStateOf(false) }
    var hideExpected by rememberSaveable { mutableStateOf(false) }
    var reference by rememberSaveable { mutableStateOf("") }
    // Number of matching rows currently rendered; it grows by COUNT_PAGE with each "Show more" tap
    // and falls back to one page whenever the search text or category changes, so a new filter
    // always starts at the top.
    var visible by rememberSaveable { mutableIntStateOf(COUNT_PAGE) }
    // Dialog flags use plain remember rather than rememberSaveable, so an open review or discard
    // dialog does not survive the activity being recreated, while the filters and reference do.
    var showReview by remember { mutableStateOf(false) }
    var showDiscard by remember { mutableStateOf(false) }
    // Checks run in this order: permission, then the inventory setting, then whether a count is
    // open; each failing branch returns early, so nothing below runs.
    if (!model.can("inventory")) {
        Text("Ask the owner for stock permission to count stock.")
        return
    }
    if (!business.inventory) {
        Text("Inventory tracking is turned off in business settings, so there is nothing to count.")
        return
    }
    if (take == null) {
        Text(
            "Count what is physically on your shelves. The app compares each count with its " +
                "records and, when you post, corrects stock with a “Stock count” movement for " +
                "every difference.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "You can count a few products or the whole shop. Progress saves on this phone as " +
                "you go, so you can lock the app and continue later. Sales can continue while " +
                "you count.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Action("Start stock count") { model.startStockTake() }
        // Only the five most recent finished counts are listed, newest first.
        val history = business.stockCounts.sortedByDescending { it.time }.take(5)
        if (history.isNotEmpty()) {
            Text("Recent counts", style = MaterialTheme.typography.titleLarge)
            history.forEach { record ->
                val differences = record.lines.count { dec(it.counted).compareTo(dec(it.expected)) != 0 }
                Tile(
                    title = record.reference,
                    body = "${date(record.time)} • ${record.lines.size} products counted" +
                        " • $differences with a difference",
                )
            }
            Text("Details: Reports → Stock counts.", style = MaterialTheme.typography.bodySmall)
        }
        return
    }

    // Only active products are listed for counting and used as the denominator in the progress
    // line.
    val products = book.products.filter { it.active }

    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                "Counting since ${date(take.started)}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text("${take.entries.size} of ${products.size} products counted")
        }
    }
    // Changing the search resets paging so the first page of new results is visible.
    Field("Search products", search) {
        search = it
        visible = COUNT_PAGE
    }
    // The category picker appears only when the active products span at least two categories; with
    // one or none, category stays at its saved value.
    val categories = products.map(Product::category).distinct().sorted()
    if (categories.size > 1) {
        Choice(
            "Shelf / category",
            listOf("All") + categories,
            category,
            {
                category = it
                visible = COUNT_PAGE
            },
        )
    }
    Toggle("Show only products not yet counted", uncountedOnly) { uncountedOnly = it }
    Toggle("Hide system quantities (blind count)", hideExpected) { hideExpected = it }

    // A blank query matches every product, since any string contains the empty string. With
    // uncountedOnly set, a product drops out of this list as soon as its count is saved, because
    // its id is then a key in take.entries.
    val shown = products.filter { product ->
        (category == "All" || product.category == category) &&
            (search.trim().let { query ->
                (product.name + product.sku + product.barcode).contains(query, ignoreCase = true)
            }) &&
            (!uncountedOnly || product.id !in take.entries)
    }
    // Only the first visible matches are composed, which keeps the list short in large shops.
    shown.take(visible).forEach { product ->
        CountRow(model, product, take.entries[product.id], hideExpected)
    }
    // The button offers the next page or the remainder: with 75 matches and 60 visible it reads
    // "Show 15 more products".
    if (shown.size > visible) {
        TextButton(onClick = { visible += COUNT_PAGE }) {
            Text("Show ${minOf(COUNT_PAGE, shown.size - visible)} more products")
        }
    }
    // The message depends on the filter, so an empty list under uncountedOnly reads as completion
    // rather than as no match.
    if (shown.isEmpty()) {
        Text(if (uncountedOnly) "Everything in this view has been counted." else "No products match.")
    }

    HorizontalDivider()
    Field("Count reference (optional, e.g. Month end)", reference) { reference = it }
    // Posting is disabled until at least one product has a saved count.
    Action("Review and post count", enabled = take.entries.isNotEmpty()) { showReview = true }
    TextButton(onClick = { showDiscard = true }) { Text("Discard this stock count") }

    if (showReview) {
        // Entries are matched against all products, not only active ones; an entry whose product
        // id is no longer in the book is left out of the review.
        val counted = take.entries.mapNotNull { (id, entry) ->
            book.products.firstOrNull { it.id == id }?.let { product -> product to entry }
        }
        val differences = counted.filter { (_, entry) -> dec(entry.counted).compareTo(dec(entry.expected)) != 0 }
        // Cost value of the differences, one total per currency.
        val costImpact = differences
            .groupBy { (product, _) -> product.currency }
            .mapValues { (_, pairs) ->
                pairs.fold(BigDecimal.ZERO) { total, (product, entry) ->
                    total + (dec(entry.counted) - dec(entry.expected)) * dec(product.cost)
                }
            }
        // The confirm handler closes the dialog before calling finishStockTake with the typed
        // reference, which may be blank since the field is optional.
        AlertDialog(
            onDismissRequest = { showReview = false },
            confirmButton = {
                TextButton(onClick = {
                    showReview = false
                    model.finishStockTake(reference)
                }) {
                    Text("Post count")
                }
            },
            dismissButton = {
                TextButton(onClick = { showReview = false }) { Text("Keep editing") }
            },
            title = { Text("Post stock count") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("${counted.size} products counted • ${differences.size} with a difference")
                    differences.forEach { (product, entry) ->
                        val change = dec(entry.counted) - dec(entry.expected)
                        Text(
                            "${product.name}: counted ${entry.counted}, expected ${entry.expected}" +
                                " (${if (change.signum() > 0) "+" else ""}${StockControl.quantity(change)})",
                        )
                    }
                    // Cost totals are computed in every case but shown only with the profit
                    // permission. Counted 8, expected 10 at cost 2.50 gives (8 − 10) × 2.50 =
                    // −5.00 in that product's currency.
                    if (model.can("profit")) {
                        costImpact.forEach { (currency, impact) ->
                            Text(
                                "Difference at cost: $currency ${money(impact)}",
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Text(
                        "Posting records a “Stock count” movement for each difference. " +
                            "Sales made after a product was counted are kept.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
    // The discard dialog reports how many counts will be lost; confirming calls cancelStockTake
    // after closing the dialog.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            confirmButton = {
                TextButton(onClick = {
                    showDiscard = false
                    model.cancelStockTake()
                }) {
                    Text("Discard count")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }) { Text("Keep counting") }
            },
            title = { Text("Discard stock count") },
            text = {
                Text(
                    "The ${take.entries.size} counts entered so far will be discarded. " +
                        "Stock quantities are not changed.",
                )
            },
        )
    }
}

/**
 * One product's count card. The typed text is checked locally, and Save is enabled only when the
 * text is valid and differs from the saved count. A blank field on a product with a saved entry
 * turns the button into Clear, which sends an empty string to recordCount.
 */
@Composable
private fun CountRow(model: BizViewModel, product: Product, entry: StockTakeEntry?, hide: Boolean) {
    // Keyed on the saved count as well as the product, so the field resets when the saved entry changes.
    var typed by remember(product.id, entry?.counted) { mutableStateOf(entry?.counted ?: "") }
    // A blank field is valid: saving it clears the count.
    val valid = typed.isBlank() || runCatching { Validation.decimal(typed.trim(), scale = 3) }.isSuccess
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (entry != null) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(product.name, fontWeight = FontWeight.SemiBold)
            // In blind mode the recorded quantity is hidden, so the counter is not influenced by
            // it.
            if (!hide) {
                Text(
                    "Records show ${product.quantity} ${product.unit}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = { Text("Counted (${product.unit})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    isError = !valid,
                    modifier = Modifier.weight(1f),
                )
                // Comparison is on trimmed text: with "12" saved, typing "12 " leaves the button
                // disabled, and with nothing saved a blank field is also disabled.
                Button(
                    onClick = { model.recordCount(product.id, typed.trim()) },
                    enabled = valid && typed.trim() != (entry?.counted ?: ""),
                ) {
                    Text(if (typed.isBlank() && entry != null) "Clear" else "Save")
                }
            }
            if (!valid) {
                Text(
                    "Enter a whole or decimal number (up to 3 decimals)",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The saved status compares the stored counted and expected values, so it reflects
            // what was saved, not what is currently typed.
            if (entry != null) {
                val change = dec(entry.counted) - dec(entry.expected)
                Text(
                    when {
                        // In blind mode only a plain tick is shown and the colour stays primary,
                        // so neither the text nor the error colour reveals whether the count
                        // differs from records.
                        hide -> "Saved ✓"
                        change.signum() == 0 -> "Saved ✓ matches records"
                        else -> "Saved ✓ difference ${if (change.signum() > 0) "+" else ""}${StockControl.quantity(change)}"
                    },
                    color = if (!hide && change.signum() != 0) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Reorder screen: lists the StockControl suggestions by supplier, with an optional share action
 * and cost estimates, and opens a product's details through onOpen with its id.
 */
@Composable
fun ReorderPanel(model: BizViewModel, book: Book, onOpen: (String) -> Unit) {
    // The context is needed to launch the share chooser from the click handler.
    val context = LocalContext.current
    // Recomputed only when the products or sales change.
    val suggestions = remember(book.products, book.sales) { StockControl.reorderList(book) }
    Text(
        "Products at or below their low-stock level, and products likely to run out " +
            "within 7 days at the last 30 days' sales. The suggested quantity is each " +
            "product's reorder quantity; change it in the product's details.",
        style = MaterialTheme.typography.bodyMedium,
    )
    // With no suggestions, the screen stops after the explanation, so neither the share action nor
    // any supplier groups appear.
    if (suggestions.isEmpty()) {
        Text("Nothing needs reordering right now.")
        return
    }
    // The shared order list holds product names and quantities only.
    if (model.can("inventory") || model.can("export")) {
        // createChooser wraps the send intent so the user picks the receiving app each time; the
        // text body comes from StockControl.reorderText.
        Action("Share order list") {
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // Like the stock take panel, this requires the book to have a business and
                        // throws if it is null.
                        putExtra(Intent.EXTRA_TEXT, StockControl.reorderText(book.business!!, suggestions))
                    },
                    "Send order list",
                ),
            )
        }
        Text(
            "The shared list contains product names and quantities only, not your costs or stock levels.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Suggestions are grouped by supplier name, and those with a blank supplier are collected
    // under one "No supplier set" heading.
    val showCost = model.can("profit")
    suggestions
        .groupBy { it.product.supplier.ifBlank { "No supplier set" } }
        .forEach { (supplier, lines) ->
            Text(supplier, style = MaterialTheme.typography.titleLarge)
            // Each supplier's estimate sums suggested quantity times unit cost separately per
            // currency, since amounts in different currencies are never added together: 10 × 1.20
            // + 5 × 3.00 gives "USD 27.00", and a second currency is appended after " • ".
            if (showCost) {
                // One cost figure per currency.
                val perCurrency = lines.groupBy { it.product.currency }.mapValues { (_, group) ->
                    group.fold(BigDecimal.ZERO) { sum, line -> sum + line.suggested * dec(line.product.cost) }
                }
                Text(
                    "Estimated cost: " + perCurrency.entries.joinToString(" • ") { (currency, amount) ->
                        "$currency ${money(amount)}"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Each tile shows the suggested order, stock on hand, 30-day sales and the reason from
            // the suggestion; tapping it passes the product id to onOpen.
            lines.forEach { line ->
                val product = line.product
                Tile(
                    title = "${product.name}: order ${StockControl.quantity(line.suggested)} ${product.unit}",
                    body = "On hand ${product.quantity} ${product.unit} • Sold " +
                        "${StockControl.quantity(line.sold30)} in 30 days\n${line.reason}",
                    onClick = { onOpen(product.id) },
                )
            }
        }
    // The closing hint is shown whenever suggestions exist, whatever the user's permissions.
    Text(
        "Record deliveries in More → Purchasing so stock, cost and supplier balances update together.",
        style = MaterialTheme.typography.bodySmall,
    )
}
