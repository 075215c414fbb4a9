package zw.co.zimbiz.core.data

/**
 * One audit entry: an identifier and its serialized payload.
 */
data class AuditRow(val id: String, val payload: String)
