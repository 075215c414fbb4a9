package zw.co.zimbiz.core.data

import androidx.room.RoomDatabase

abstract class BizDatabase : RoomDatabase() {
    /**
     * Lazy, so each database instance builds one BookStore on first use.
     */
    internal val store: BookStore by lazy { BookStore(RoomBookStorage(this)) }

    abstract fun dao(): BookDao
}
