/*
 * Room entity for table movements, holding one payload string per id.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "movements")
data class MovementRow(
    @PrimaryKey val id: String,
    val payload: String,
)
