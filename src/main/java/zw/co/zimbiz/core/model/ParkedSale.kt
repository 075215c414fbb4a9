package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** A basket put aside to be resumed later. */
@Serializable
data class ParkedSale(
    val id: String = id(),
    val label: String,
    val draft: CheckoutDraft,
    val parkedBy: String,
    val parkedByName: String,
    val createdAt: Long = System.currentTimeMillis(),
)
