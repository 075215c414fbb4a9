package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** A tenant (a shop/business). */
@Serializable
data class Business(
    val name: String,
    val owner: String,
    val phone: String = "",
    val type: String = "General trader",
    val currency: String = "USD",     // base currency
    val dual: Boolean = true,         // quote/charge in both USD and ZiG
    val rate: String = "27",          // USD → ZiG
    val rateUpdated: Long = System.currentTimeMillis(),
    val language: String = "en",
    val credit: Boolean = true,
    val inventory: Boolean = true,
    val negativeStock: Boolean = false, // sell even when stock reads 0
    val demo: Boolean = false,
    val started: Long = System.currentTimeMillis(),
    val plan: String = "Trial",       // "Trial" or an active tier name
    val licenceUntil: Long = 0,       // epoch ms
    val protectScreen: Boolean = true, // block screenshots / screen recording
    val rateReviewDays: Int = 7,      // re-ask to review the rate after N days
    val logo: String? = null,         // business logo, if any
    val checkouts: Map<String, CheckoutDraft> = emptyMap(),
    val dailySalesGoal: String = "",
    val suppliers: List<Supplier> = emptyList(),
    val supplierQuotes: List<SupplierQuote> = emptyList(),
    val purchases: List<Purchase> = emptyList(),
    val payables: List<PayableEntry> = emptyList(),
    val cashEntries: List<CashEntry> = emptyList(),
    val cashCounts: List<CashCount> = emptyList(),
    val fiscalPreparation: Boolean = false,
    val fiscalOutbox: List<FiscalJob> = emptyList(),
    val parked: List<ParkedSale> = emptyList(),
    val stockTake: StockTake? = null,   // an in-progress shelf count, if any
    val stockCounts: List<StockCount> = emptyList(),
    val brand: Branding = Branding(),   // receipt + report branding
)
