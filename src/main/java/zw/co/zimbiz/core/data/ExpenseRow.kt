/*
 * Room entity for the expenses table: one opaque payload string per id.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "expenses")
data class ExpenseRow(@PrimaryKey val id: String, val payload: String)
