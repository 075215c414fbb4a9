package zw.co.zimbiz.feature.inventory

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import zw.co.zimbiz.R
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.Tile
import zw.co.zimbiz.feature.Toggle
import zw.co.zimbiz.feature.Tone

/** Products shown on one page of the list. */
private const val PAGE_SIZE = 30

/**
 * Products and stock ("Stock", and "LowStock" opened with only the low products): search, scan,
 * pages of products that open their details, the stock count and the reorder list.
 */
@Composable
fun StockScreen(model: BizViewModel, navigate: (String) -> Unit, lowOnly: Boolean) {
    val book by model.book.collectAsStateWithLifecycle()
    val business = book.business!!
    var section by rememberSaveable { mutableStateOf("Products") }
    var search by rememberSaveable { mutableStateOf("") }
    // Keyed on the route, so "LowStock" always opens filtered and "Stock" unfiltered.
    var low by rememberSaveable(lowOnly) { mutableStateOf(lowOnly) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Product?>(null) }
    var adding by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // A scanned code becomes the search, so the product with that barcode is listed.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { search = it.trim(); page = 0 }
    }
    Page(stringResource(R.string.ui_products_stock)) {
        if (!model.can("inventory") && !model.can("sales")) { Text(stringResource(R.string.ui_ask_the_owner_for_product_access)); return@Page }
        Choice("Show", listOf("Products", "Stock count", stringResource(R.string.ui_restock_soon)), section) { section = it }
        when (section) {
            "Stock count" -> { StockTakePanel(model, book); return@Page }
            "Products" -> Unit
            else -> { ReorderPanel(model, book) { openId = it }; return@Page }
        }
        Action(stringResource(R.string.ui_add_product), model.can("inventory")) { adding = true }
        Field(stringResource(R.string.ui_search_name_sku_barcode_or_category), search) { search = it; page = 0 }
        OutlinedButton({ scanner.launch(ScanOptions().setPrompt("Scan the product's barcode").setBeepEnabled(true)) }) {
            Text(stringResource(R.string.ui_scan_barcode))
        }
        Toggle(stringResource(R.string.ui_low_stock_only), low) { low = it; page = 0 }
        TextButton({ renaming = true }, enabled = model.can("inventory")) { Text("Rename a category") }
        // Low means at or below the product's low-stock level, as on Home.
        val shown = book.products
            .filter { (it.name + it.sku + it.barcode + it.category).contains(search.trim(), ignoreCase = true) }
            .filter { !low || (it.active && dec(it.quantity) <= dec(it.threshold)) }
            .sortedBy { it.name.lowercase() }
        if (shown.isEmpty()) Text(if (book.products.isEmpty()) "No products yet. Add your first product." else "No products match.")
        shown.drop(page * PAGE_SIZE).take(PAGE_SIZE).forEach { product ->
            val isLow = business.inventory && dec(product.quantity) <= dec(product.threshold)
            Tile(
                product.name,
                listOfNotNull(
                    if (business.inventory) "${product.quantity} ${product.unit} in stock" else null,
                    "${product.currency} ${product.price}",
                    product.category.takeIf { it.isNotBlank() },
                    product.sku.takeIf { it.isNotBlank() }?.let { "SKU $it" },
                    if (!product.active) "Not for sale" else null,
                ).joinToString(" • "),
                if (isLow) Tone.Attention else Tone.Neutral,
            ) { openId = product.id }
        }
        val pages = (shown.size + PAGE_SIZE - 1) / PAGE_SIZE
        if (pages > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ page -= 1 }, enabled = page > 0) { Text("Previous") }
                Text("Page ${page + 1} of $pages")
                TextButton({ page += 1 }, enabled = page < pages - 1) { Text("Next") }
            }
        }
    }
    openId?.let { id ->
        book.products.firstOrNull { it.id == id }?.let { product ->
            ProductDetail(model, book, product, close = { openId = null }, onEdit = { openId = null; editing = product })
        }
    }
    if (adding || editing != null) ProductEditor(model, editing, business.currency) { adding = false; editing = null }
    if (renaming) {
        Form(model, "Rename a category", listOf("Category now", "New name"), onDismiss = { renaming = false }) {
            model.renameCategory(it[0].trim(), it[1].trim())
        }
    }
}
