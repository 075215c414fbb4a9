package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Ledger table row: stable key + payload. */
@Entity(tableName = "customers")
data class CustomerRow(@PrimaryKey val id: String, val payload: String)
