/*
 * Room database over eleven row tables at schema version 2, with no exported schema. It exposes
 * BookDao and one BookStore.
 */
package zw.co.zimbiz.core.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [BusinessRow::class, ProductRow::class, CustomerRow::class, SaleRow::class, MovementRow::class, DebtRow::class,
        ExpenseRow::class, AuditRow::class, LocalUserRow::class, DraftRow::class, RecordRow::class],
    version = 2,
    exportSchema = false,
)
abstract class BizDatabase : RoomDatabase() {
    /**
     * Lazy, so the BookStore over RoomBookStorage is built once per database instance, on first
     * access.
     */
    internal val store: BookStore by lazy { BookStore(RoomBookStorage(this)) }

    abstract fun dao(): BookDao
}
