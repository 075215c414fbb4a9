/*
 * Room entity for the drafts table: each draft is one opaque payload string keyed by id.
 */
package zw.co.zimbiz.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drafts")
data class DraftRow(@PrimaryKey val id: String, val payload: String)
