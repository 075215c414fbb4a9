/*
 * Forwards every read and write of the Book straight to BizDatabase.store. The book flow,
 * snapshot, mutate and replace each pass through unchanged.
 */
package zw.co.zimbiz.core.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import zw.co.zimbiz.core.model.Book

/** Facade over the [BizDatabase] store. */
@Singleton
class Repository @Inject constructor(db: BizDatabase) {
    private val store = db.store
    val book: Flow<Book> = store.book
    suspend fun snapshot(): Book = store.snapshot()
    suspend fun mutate(change: (Book) -> Book) {
        store.mutate(change)
    }
    suspend fun replace(book: Book) {
        store.replace(book)
    }
}
