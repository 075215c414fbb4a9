package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of a sale for a fiscal receipt, with its payments settling the full total.
 * [receiptCurrency] is null when the sale's currency has no fiscal code configured.
 */
@Serializable
data class FiscalDocument(
    val sourceSaleId: String,
    val number: String,
    val businessName: String,
    val customer: Customer?,
    val sale: Sale,
    val payments: List<Payment>,
    val receiptCurrency: String?,
)
