/*
 * Serializable record of one supplier's quote; amount and currency stay text, and id, status and
 * creation time take defaults when omitted.
 */
package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SupplierQuote(
    val id: String = id(),
    val supplierId: String,
    val reference: String,
    val description: String,
    val amount: String,
    val currency: String,
    val validUntil: String = "",
    val status: String = "Received",
    val created: Long = System.currentTimeMillis(),
)
