package zw.co.zimbiz.core.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import zw.co.zimbiz.core.model.Book
import kotlin.coroutines.CoroutineContext

/**
 * Holds the cached [Book] behind a [Mutex] and writes every change to [BookStorage] inside a
 * transaction.
 *
 * [mutate] hands over the updated [Book] and only the tables whose rows changed are written;
 * [replace] clears the storage and writes the whole book. Either way the row writes land together
 * or roll back together, and the cached snapshot is rebuilt from the written changes.
 */
internal class BookStore(
    private val storage: BookStorage,
    private val computation: CoroutineContext = Dispatchers.Default,
) {

    /** The shared aggregate. Collectors never hold the lock; they consume this. */
    val book: Flow<Book> = flow {
        // Build the aggregate on [computation], then forward it. `state` has just been set on the
        // way out of that block, so the filterNotNull/map chain below emits it straight away
        // rather than waiting on the next mutation.
        if (state.value == null) withContext(computation) { mutex.withLock { current() } }
        // The state flow is conflated, so a slow collector may skip intermediate books and see
        // only the latest one.
        emitAll(state.filterNotNull().map { it.book })
    }

    /** The current aggregate, without subscribing. Prefer [book] unless you need one shot. */
    suspend fun snapshot(): Book = withContext(computation) { mutex.withLock { current() } }

    /**
     * Apply [change] to the current [Book]. [change] is handed the current [Book] and returns the
     * updated one; returning the same instance leaves everything untouched. Only tables with a
     * change block are written, together with the business row when its core part changed.
     */
    suspend fun mutate(change: (Book) -> Book) {
        withContext(computation) {
            mutex.withLock {
                val prior = current()
                val next = change(prior)
                // This is an identity check, not equality: a new but equal Book still goes through
                // the diff and gets a fresh snapshot.
                if (next === prior) return@withLock

                // Compute every changed table's change block before the database is touched.
                val changes = Tables.all.mapNotNull { table ->
                    table.changes(prior, next, ids[table.name] ?: emptySet())
                }
                // Persist the business row and every changed table in one transaction.
                val business = Tables.core(next.business).takeIf {
                    it != Tables.core(prior.business)
                }
                // With nothing to write, the transaction is skipped, yet `state` below is still
                // reassigned and collectors receive a new snapshot.
                if (business != null || changes.isNotEmpty()) {
                    storage.transaction {
                        if (business != null) storage.putBusiness(business)
                        changes.forEach { it.write(storage) }
                    }
                }

                // This runs only after the transaction returns, so a throwing transaction leaves
                // `ids` and `state` as they were.
                for (chg in changes) ids.getOrPut(chg.name) { HashSet() }.let(chg::updateIds)
                // Fold each change back into `next` to reflect the stored ids. Snapshot state
                // from the folded book.
                state.value = Snapshot(changes.fold(next) { acc, chg -> chg.mergeInto(acc) })
            }
        }
    }

    /**
     * Adopt [book] wholesale in place of everything currently stored: the storage is cleared and
     * the whole book is written in one transaction.
     */
    suspend fun replace(book: Book) {
        withContext(computation) {
            mutex.withLock {
                // An empty prior and empty id sets make every row in [book] count as new.
                val prior = Book()

                val changes = Tables.all.mapNotNull { table ->
                    table.changes(prior, book, emptySet())
                }
                storage.transaction {
                    // Clearing inside the same transaction means a failed write keeps the old
                    // contents.
                    storage.clear()
                    Tables.core(book.business)?.let { storage.putBusiness(it) }
                    changes.forEach { it.write(storage) }
                }

                // Storage was emptied, so ids from the previous book must not survive into the
                // next diff.
                ids.clear()
                for (chg in changes) ids.getOrPut(chg.name) { HashSet() }.let(chg::updateIds)
                // As in [mutate]: fold the stored ids back into the cached book.
                val stored = changes.fold(Book(business = book.business)) { acc, chg -> chg.mergeInto(acc) }
                state.value = Snapshot(stored)
            }
        }
    }

    /**
     * The aggregate, loaded from storage on first use and cached. Call only while holding [mutex].
     * Each table loads its own part into the book, starting from the stored business.
     */
    private suspend fun current(): Book {
        state.value?.let { return it.book }
        // Reading inside one transaction loads the business and all tables as one consistent set.
        val book = storage.transaction {
            Book(business = storage.business())
                .let { Tables.all.fold(it) { acc, table -> table.load(acc, storage) } }
        }
        ids.clear()
        for (table in Tables.all) ids[table.name] = table.ids(book)
        state.value = Snapshot(book)
        return book
    }

    private val mutex = Mutex()
    /**
     * These are the per-table ids last stored, read and written only under [mutex] because HashMap
     * is not thread-safe.
     */
    private val ids = HashMap<String, MutableSet<String>>()
    /**
     * Snapshot does not override equals, so every assignment is a distinct value and StateFlow
     * emits it even when the book is equal.
     */
    private val state = MutableStateFlow<Snapshot?>(null)

    /** The cached aggregate. */
    private class Snapshot(val book: Book)
}

/**
 * Per-id changes that turn [old] into [next]. When [next] only appends new, unique ids that are
 * not in [oldIds] to an unchanged prefix, the result is append-only and carries just the tail.
 */
fun <T> diff(old: List<T>, next: List<T>, id: (T) -> String, oldIds: Set<String>): Diff<T> {
    if (old === next) return Diff(emptyList(), emptyList(), old, true)
    // Fast path: every old element is the same instance at the same index, so only the tail can be
    // new. Reference equality keeps the check to one pass with no equals calls.
    if (next.size >= old.size && old.indices.all { old[it] === next[it] }) {
        val added = next.subList(old.size, next.size)
        val addedIds = added.mapTo(HashSet(added.size * 2)) { id(it) }
        // The tail counts as append-only only if its ids are unique and none already exists;
        // otherwise a duplicate would overwrite a row.
        if (addedIds.size == added.size && addedIds.none { it in oldIds }) {
            return Diff(added.toList(), emptyList(), next, true)
        }
    }
    val oldById = HashMap<String, T>(old.size * 2)
    // With duplicate ids, the later element wins in both maps.
    for (it in old) oldById[id(it)] = it
    val nextById = LinkedHashMap<String, T>(next.size * 2)
    for (it in next) nextById[id(it)] = it
    val upserts = nextById.values.filter {
        val prev = oldById[id(it)]
        prev == null || !(prev === it || prev == it)
    }
    val deletes = oldById.keys.filter { it !in nextById }
    // Keep the old order for surviving ids, then append ids that are new.
    val merged = old.mapNotNull { nextById[id(it)] } + nextById.values.filter { id(it) !in oldById }
    return Diff(upserts, deletes, merged, false)
}
