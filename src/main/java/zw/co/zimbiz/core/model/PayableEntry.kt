package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** Supplier ledger row. */
@Serializable
data class PayableEntry(
  val id: String = id(),
  val purchaseId: String,
  val supplierId: String,
  val amount: String,
  val currency: String,
  val rate: String,
  val method: String = "Other",
  val reason: String,
  val actorId: String,
  val time: Long = System.currentTimeMillis(),
)
