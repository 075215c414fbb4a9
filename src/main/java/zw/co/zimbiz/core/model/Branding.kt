package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * Business identity and branding shown on documents and receipts.
 */
@Serializable
data class Branding(
    val tagline: String = "",
    val address: String = "",
    val email: String = "",
    val website: String = "",
    val taxNumber: String = "",
    val vatNumber: String = "",
    val registration: String = "",
    val receiptFooter: String = "",
    val documentTerms: String = "",
    val paymentDetails: String = "",
    val accent: String = "#0B3A43",
    val logoOnDocuments: Boolean = true,
    val logoOnReceipts: Boolean = false,
)
