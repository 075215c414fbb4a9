/*
 * Room entity for the audit table: each row is keyed by a string id and holds one string payload.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit")
data class AuditRow(@PrimaryKey val id: String, val payload: String)
