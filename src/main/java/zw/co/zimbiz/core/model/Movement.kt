package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * One change to a product's stock; the product's quantity is the sum of its movements. [category]
 * is a StockControl category when the change was a manual adjustment or a count, and [unitCost]
 * and [currency] the cost captured with it.
 */
@Serializable
data class Movement(
    val id: String = id(),
    val productId: String,
    val delta: String,
    val reason: String = "",
    val time: Long = System.currentTimeMillis(),
    val saleId: String? = null,
    val category: String = "",
    val unitCost: String = "",
    val currency: String = "",
)
