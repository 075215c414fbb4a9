package zw.co.zimbiz.core.data

/** The per-id changes between an old list and its next version, plus the merged result. */
class Diff<T>(val upserts: List<T>, val deletes: List<String>, val merged: List<T>, val appendOnly: Boolean)
