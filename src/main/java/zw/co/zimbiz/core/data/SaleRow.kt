/*
 * Room entity for table sales, holding one payload string per id.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sales")
data class SaleRow(
    @PrimaryKey val id: String,
    val payload: String,
)
