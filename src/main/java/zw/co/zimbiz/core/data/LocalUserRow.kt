/*
 * Room entity for table users, holding one payload string per id.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class LocalUserRow(
    @PrimaryKey val id: String,
    val payload: String,
)
