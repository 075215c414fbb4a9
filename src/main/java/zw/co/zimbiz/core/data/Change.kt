package zw.co.zimbiz.core.data

import zw.co.zimbiz.core.model.Book

/** One ledger's diff and the list it merges back into. */
class Change<T>(private val table: Table<T>, private val diff: Diff<T>) {
    val name get() = table.name

    suspend fun write(storage: BookStorage) {
        // Deletes run before upserts; the two never share an id, since deletes hold only ids
        // absent from next.
        if (diff.deletes.isNotEmpty()) storage.delete(table, diff.deletes)
        if (diff.upserts.isNotEmpty()) storage.upsert(table, diff.upserts)
    }

    fun mergeInto(book: Book): Book = table.withList(book, diff.merged)

    /**
     * Update this ledger's id registry to mirror what this cycle just committed. The append fast
     * path only adds the cycle's upserts; otherwise the set is rebuilt from the whole merged list.
     */
    fun updateIds(ids: MutableSet<String>) {
        // Appending upserts suffices only because the fast path proved their ids unique and not
        // already present.
        if (diff.appendOnly) { for (it in diff.upserts) ids.add(table.id(it)) } else { ids.clear(); for (it in diff.merged) ids.add(table.id(it)) }
    }
}
