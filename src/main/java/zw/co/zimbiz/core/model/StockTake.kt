package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** An open shelf count: product id → what was counted. */
@Serializable
data class StockTake(
    val id: String = id(),
    val actorId: String,
    val started: Long = System.currentTimeMillis(),
    val entries: Map<String, StockTakeEntry> = emptyMap(),
)
