package zw.co.zimbiz.core.data

/**
 * Pairs an expense id with its payload string, which is kept as given and not parsed here.
 */
data class ExpenseRow(val id: String, val payload: String)
