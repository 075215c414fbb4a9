package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** One received product on a purchase, at a unit cost in the purchase currency. */
@Serializable
data class PurchaseLine(
    val productId: String,
    val name: String,
    val quantity: String,
    val unitCost: String,
)
