package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * One row of a customer's append-only debt ledger: positive rows are credit given, negative rows
 * are payments. [method] is how a payment was made.
 */
@Serializable
data class Debt(
    val id: String = id(),
    val customerId: String,
    val amount: String,
    val currency: String,
    val rate: String,
    val reason: String,
    val saleId: String? = null,
    val due: Long? = null,
    val method: String = "",
    val recordedByUserId: String = "",
    val time: Long = System.currentTimeMillis(),
)
