package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * Everything one device keeps: the business and its ledgers. An empty Book has no business yet;
 * [schema] is the backup format version and [appVersion] the app that wrote a backup.
 */
@Serializable
data class Book(
    val business: Business? = null,
    val products: List<Product> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val sales: List<Sale> = emptyList(),
    val movements: List<Movement> = emptyList(),
    val debts: List<Debt> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val audit: List<Audit> = emptyList(),
    val users: List<LocalUser> = emptyList(),
    val drafts: List<Sale> = emptyList(),   // quotations and pro-forma invoices
    val schema: Int = SCHEMA_VERSION,
    val appVersion: String = "",
) {
    companion object {
        const val SCHEMA_VERSION = 1
    }
}
