package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** A cash-box count. */
@Serializable
data class CashCount(
    val id: String = id(),
    val currency: String,
    val opening: String,
    val counted: String,
    val expected: String,
    val difference: String,
    val throughEntryCount: Int,
    val reason: String,
    val actorId: String,
    val time: Long = System.currentTimeMillis(),
)
