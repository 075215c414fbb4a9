package zw.co.zimbiz.core.data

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
