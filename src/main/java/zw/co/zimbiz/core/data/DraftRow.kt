package zw.co.zimbiz.core.data

/**
 * Pairs a draft id with its payload string, which is kept as given and not parsed here.
 */
data class DraftRow(val id: String, val payload: String)
