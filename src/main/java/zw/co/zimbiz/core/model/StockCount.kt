package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** A posted stock count; [time] is when it was posted. */
@Serializable
data class StockCount(
    val id: String = id(),
    val reference: String,
    val actorId: String,
    val startedAt: Long,
    val time: Long = System.currentTimeMillis(),
    val lines: List<StockCountLine>,
)
