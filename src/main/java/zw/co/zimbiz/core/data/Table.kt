package zw.co.zimbiz.core.data

import zw.co.zimbiz.core.model.Book

/**
 * Type-safe access to one list of a [Book]: how to read it, write it back and key its entries.
 */
class Table<T>(
    val name: String,
    val inBusiness: Boolean,
    val id: (T) -> String,
    private val get: (Book) -> List<T>,
    private val put: (Book, List<T>) -> Book,
) {
    /**
     * Duplicate ids collapse into a single entry of the set.
     */
    internal fun ids(book: Book): MutableSet<String> = get(book).mapTo(HashSet()) { id(it) }
    internal fun clear(book: Book): Book = put(book, emptyList())
    internal suspend fun load(book: Book, storage: BookStorage): Book = put(book, storage.rows(this))
    // An unchanged list is the same object.
    internal fun changes(old: Book, next: Book, oldIds: Set<String>): Change<T>? {
        val before = get(old)
        val after = get(next)
        return if (before === after) null else Change(this, diff(before, after, id, oldIds))
    }
    internal fun withList(book: Book, list: List<T>): Book = put(book, list)
}
