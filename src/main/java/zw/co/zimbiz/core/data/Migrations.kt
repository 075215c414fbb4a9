/*
 * Upgrades the database from version 1 to 2 by creating business_records, copying each entry of
 * the listed lists out of the business row's JSON payload into it under its list name and id, and
 * then rewriting that payload without those lists.
 */
package zw.co.zimbiz.core.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 1 -> 2: the listed business lists move out of the business blob into business_records. */
private val MOVED_TO_RECORDS = listOf("suppliers", "supplierQuotes", "purchases", "payables", "cashEntries", "cashCounts", "fiscalOutbox", "parked", "stockCounts")

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `business_records` (`kind` TEXT NOT NULL, `id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`kind`, `id`))")
        // Without a business row there is nothing to move.
        val blob = db.query("SELECT payload FROM business WHERE id = 1").use { row ->
            if (row.moveToFirst()) row.getString(0) else null
        } ?: return
        // The payload must parse to a JSON object, or the migration throws here.
        val root = Json.parseToJsonElement(blob).jsonObject
        for (kind in MOVED_TO_RECORDS) {
            // A list that is absent or not an array is skipped.
            val rows = root[kind] as? JsonArray ?: continue
            for (row in rows) {
                // Each entry must be an object with an id field, whose whole JSON becomes the
                // payload. A repeated id within one kind keeps the last entry.
                db.execSQL(
                    "INSERT OR REPLACE INTO business_records (kind, id, payload) VALUES (?, ?, ?)",
                    arrayOf(kind, row.jsonObject.getValue("id").jsonPrimitive.content, row.toString()),
                )
            }
        }
        // This runs only after every copy. Subtracting the key list drops those keys, so {name,
        // suppliers} becomes {name}.
        db.execSQL("UPDATE business SET payload = ? WHERE id = 1", arrayOf(JsonObject(root - MOVED_TO_RECORDS).toString()))
    }
}
