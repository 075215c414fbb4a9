package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import zw.co.zimbiz.billing.Entitlement
import zw.co.zimbiz.billing.SubscriptionOffer
import zw.co.zimbiz.billing.Subscriptions
import zw.co.zimbiz.core.data.Repository
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.security.LicenceVerifier
import java.util.concurrent.CancellationException

class BizViewModel(
    private val repository: Repository,
    val subscriptions: Subscriptions,
) : ViewModel() {
    
    val subscriptionOffers = MutableStateFlow<List<SubscriptionOffer>>(emptyList())
    val purchaseStatus = MutableStateFlow<String?>(null)
    val purchasing = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)

    

    fun resetDemo() = run {
        check("settings")
        val business = book.value.business
        // Reset is only permitted for a business marked as demo; for any other business, or none,
        // this fails before the book is replaced.
        require(business != null && business.demo)
        repository.replace(Book()); user.value = null
    }

    fun importCsv(context: Context, uri: Uri) = run {
        check("inventory")
        val text = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
        }
        val rows = Documents.parseCsv(text)
        // Only the first eight header cells are compared, in this exact order and spelling, so
        // extra header columns pass this check.
        require(rows.firstOrNull()?.take(8) == listOf("name","sku","category","cost","price","currency","quantity","threshold")) {
            "CSV header must be name,sku,category,cost,price,currency,quantity,threshold"
        }
        val products = mutableListOf<Product>(); val errors = mutableListOf<String>()
        // Row numbers count from 1 and include the header line.
        rows.drop(1).forEachIndexed { index, row -> runCatching {
            // Each row must have exactly eight cells; a row with extra trailing cells fails even
            // though the header check only looks at the first eight.
            require(row.size==8){"Expected 8 columns"}
            require(row[0].isNotBlank()){"Name is required"}
            require(row[5] in listOf("USD","ZiG")){"Invalid currency"}
            // Cost, price, quantity and threshold must parse through dec and be zero or more; a
            // value that fails to parse counts as invalid here.
            listOf(3, 4, 6, 7).forEach { require(dec(row[it]).signum() >= 0) { "Negative or invalid number" } }
            Product(name=row[0],sku=row[1],category=row[2],cost=row[3],price=row[4],currency=row[5],quantity=row[6],threshold=row[7]).also(Validation::product)
        }.onFailure { errors += "Row ${index + 2}: ${it.message}" }.onSuccess { products += it } }
        // Import is all or nothing: one bad row rejects the whole file, and only the first 50 row
        // errors are reported.
        if (errors.isNotEmpty()) {
            throw IllegalArgumentException("Nothing imported.\n" + errors.take(50).joinToString("\n"))
        }
        change("inventory", "Products imported") { addProducts(products, it) }
    }

    fun activate(code: String) = run {
        check("settings"); require(subscriptions.acceptsCodes) { "Licence codes are not used in this version of the app." }
        val business = book.value.business!!
        val licence = LicenceVerifier.verify(
            code,
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAuFkS6jtoP163avlrZ31YBRvJ4Eh0HIT49MMIVakN8YVBYtoDk8b/EwYM6NnK36iIERaNeL7xZg77/pZbYk1R4yWJiMmjm7Gz7uimY3U7tpmPSZQmO9b1pqJDeLrO0Ffmko3aYODKyq+RMgRIH5IV3RBaDzAqxmmLh/jc6X65Qq+zYYnWZ4792efJ+P5GoaWbAn+Gt2abvGoCalZPT1BgvMrnsn0OZmuqGcjKZTiKtxNl7y6N3Cudlp2jwP5lPYKngQiqK+ra5Az4dxMtK3YP7agUjmmmuWn+mjjKBiU+LJLx2Sd5EW9qQ5/zTFeAJAOnQFIXeSgnlWhUdL5vBDS8l4tcY4bu8HMK05ZWRc8aApNdzL3SBqagOiAYSujs0eGYJzpfAbarrORro0c94ARGx8I2cBPPHZhCJEtyebPK6V3h8dYXH4Sefu8avpAIJvUMuCKnM7M29yiG44/D3A1icJbBI6HiU37NyGWGrbwMoEGloE4VwiouD5HlqGTP/OAZAgMBAAE=",
            business.name,
        )
        // The plan and expiry come from the verified licence, which is checked against the
        // business name.
        entitle(Entitlement(licence.plan, licence.expires, "licence code"), "Licence activated")
    }

     fun loadOffers() {
    purchaseStatus.value = null
    viewModelScope.launch {
        try {
            subscriptionOffers.value = subscriptions.offers()
            // Only report the store as unavailable if the loaded list is empty.
            if (subscriptionOffers.value.isEmpty()) {
                purchaseStatus.value = "Plans are not available from ${subscriptions.store} right now."
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unavailable: Exception) {
            purchaseStatus.value = unavailable.message ?: "Prices could not be loaded."
        }
    }
}

    // Adds the imported products, each with an opening stock movement, within the plan's limits.
    private fun addProducts(products: List<Product>, current: Book): Book {
        val business = current.business!!
        // The limit counts existing plus imported products, so with 40 existing, a limit of 50 and
        // 12 imported rows, the import is refused as a whole.
        require(Rules.active(business) && current.products.size + products.size <= Rules.limit(current.business)) { "Plan product limit exceeded" }
        val next = current.products + products
        // Blank SKUs are allowed to repeat; only non-blank SKUs must be unique across existing and
        // imported products.
        val skus = next.map { it.sku }.filter(String::isNotBlank)
        require(skus.distinct().size == skus.size) { "Duplicate SKUs; nothing imported" }
        return current.copy(
            products = next,
            movements = current.movements + products.map {
                // Each imported product gets one movement equal to its starting quantity, so stock
                // history stays consistent with the quantity on the product.
                Movement(
                    productId = it.id,
                    delta = it.quantity,
                    reason = "CSV opening stock",
                )
            },
        )
    }
}
