package zw.co.zimbiz.core.data

import androidx.room.Entity

/**
 * One entry of a business list that is stored in its own table, keyed by list [kind] and [id],
 * rather than inside the business blob.
 */
@Entity(tableName = "business_records", primaryKeys = ["kind", "id"])
data class RecordRow(
    val kind: String,
    val id: String,
    val payload: String,
)
