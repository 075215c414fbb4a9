package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One product per row, so a single catalogue edit is one row instead of the whole catalogue
 * inside the business blob.
 */
@Entity(tableName = "products")
data class ProductRow(
    @PrimaryKey val id: String,
    val payload: String,
)
