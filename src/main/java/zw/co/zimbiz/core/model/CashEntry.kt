package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * One line of the cash drawer ledger: cash in is positive, cash out negative. [sourceId] names
 * the payment it came from, so one payment posts at most one entry; a manual entry is its own
 * source.
 */
@Serializable
data class CashEntry(
    val id: String = id(),
    val sourceId: String = id,
    val currency: String,
    val amount: String,
    val reason: String,
    val actorId: String,
    val time: Long = System.currentTimeMillis(),
)
