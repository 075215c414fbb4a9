package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** One product's count, with the quantity expected when it was counted. */
@Serializable
data class StockTakeEntry(
    val expected: String,
    val counted: String,
    val countedAt: Long = System.currentTimeMillis(),
)
