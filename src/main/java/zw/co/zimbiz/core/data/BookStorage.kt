package zw.co.zimbiz.core.data

import zw.co.zimbiz.core.model.Business

/**
 * Transactional access to the on-device store.
 */
interface BookStorage {

    /** The singleton business, or `null` if none has been stored. */
    suspend fun business(): Business?

    /** All rows of [table]. */
    suspend fun <T> rows(table: Table<T>): List<T>

    /**
     * Replaces the single stored business.
     */
    suspend fun putBusiness(business: Business)

    /**
     * Rows whose id already exists are replaced.
     */
    suspend fun <T> upsert(table: Table<T>, rows: List<T>)

    suspend fun delete(table: Table<*>, ids: List<String>)

    /**
     * Removes every stored row, including the business.
     */
    suspend fun clear()

    /** Runs [block] in a single transaction. */
    suspend fun <R> transaction(block: suspend () -> R): R
}
