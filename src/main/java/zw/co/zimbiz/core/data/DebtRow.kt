/*
 * Room entity storing each debt as a string payload keyed by id.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "debts")
data class DebtRow(@PrimaryKey val id: String, val payload: String)
