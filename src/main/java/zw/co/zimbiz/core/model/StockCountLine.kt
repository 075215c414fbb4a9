package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** One counted product, with its cost and currency when the count was posted. */
@Serializable
data class StockCountLine(
    val productId: String,
    val name: String,
    val expected: String,
    val counted: String,
    val unitCost: String,
    val currency: String,
)
