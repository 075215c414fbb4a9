package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The business record: a single row holding a payload and its [revision] counter. */
@Entity(tableName = "business")
data class BusinessRow(
    @PrimaryKey val id: Int = 1,
    val payload: String,
    val revision: Long = 0,
)
