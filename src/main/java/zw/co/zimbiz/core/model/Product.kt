package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * A catalogue item. Cost and price are money in [currency]; quantity, threshold and reorder are
 * quantities of [unit] with up to three decimals. An inactive product is kept but not sold.
 */
@Serializable
data class Product(
    val id: String = id(),
    val name: String,
    val sku: String = "",
    val barcode: String = "",
    val category: String = "",
    val cost: String = "0",
    val price: String = "0",
    val currency: String = "USD",
    val quantity: String = "0",
    val threshold: String = "0",      // low-stock level
    val reorder: String = "0",        // usual reorder quantity
    val unit: String = "each",
    val supplier: String = "",        // supplier name
    val image: String? = null,        // attachment name, if any
    val active: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
