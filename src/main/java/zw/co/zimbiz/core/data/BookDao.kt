/*
 * Declares the Room queries for the on-device store: a single business row, read and written under
 * id 1, and nine id-keyed tables with the same four operations (read all, upsert a list, delete by
 * ids, clear). The last table, business_records, scopes its reads and deletes to one kind. Each
 * method is a suspend call that runs in its own transaction, so a batch upsert or delete applies
 * fully or not at all, while a change that spans several calls needs an outer transaction.
 */
package zw.co.zimbiz.core.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

/**
 * Room access to the on-device store. Each table keeps one JSON payload per row.
 */
@Dao
interface BookDao {

    /**
     * The business table holds a single row with id 1; revision and business return null when that
     * row is absent.
     */
    @Transaction
    @Query("SELECT revision FROM business WHERE id = 1")
    suspend fun revision(): Long?

    @Transaction
    @Query("SELECT * FROM business WHERE id = 1")
    suspend fun business(): BusinessRow?

    @Transaction @Query("SELECT * FROM products") suspend fun products(): List<ProductRow>
    /**
     * Upsert inserts rows with a new id and updates rows whose id is already stored; if a list
     * holds the same id twice, the later row is the one kept, and an empty list writes nothing.
     */
    @Transaction @Upsert suspend fun putProduct(rows: List<ProductRow>)
    /**
     * Room expands :ids into one bound parameter per element; an id with no matching row is simply
     * skipped, and an empty list deletes nothing.
     */
    @Transaction @Query("DELETE FROM products WHERE id IN (:ids)") suspend fun deleteProducts(ids: List<String>)
    /**
     * Empties the table but keeps it, unlike dropAllTables in the database class.
     */
    @Transaction @Query("DELETE FROM products") suspend fun clearProduct()

    @Transaction @Query("SELECT * FROM customers") suspend fun customers(): List<CustomerRow>
    @Transaction @Upsert suspend fun putCustomer(rows: List<CustomerRow>)
    @Transaction @Query("DELETE FROM customers WHERE id IN (:ids)") suspend fun deleteCustomers(ids: List<String>)
    @Transaction @Query("DELETE FROM customers") suspend fun clearCustomer()

    @Transaction @Query("SELECT * FROM sales") suspend fun sales(): List<SaleRow>
    @Transaction @Upsert suspend fun putSale(rows: List<SaleRow>)
    @Transaction @Query("DELETE FROM sales WHERE id IN (:ids)") suspend fun deleteSales(ids: List<String>)
    @Transaction @Query("DELETE FROM sales") suspend fun clearSale()

    @Transaction @Query("SELECT * FROM movements") suspend fun movements(): List<MovementRow>
    @Transaction @Upsert suspend fun putMovement(rows: List<MovementRow>)
    @Transaction @Query("DELETE FROM movements WHERE id IN (:ids)") suspend fun deleteMovements(ids: List<String>)
    @Transaction @Query("DELETE FROM movements") suspend fun clearMovement()

    @Transaction @Query("SELECT * FROM debts") suspend fun debts(): List<DebtRow>
    @Transaction @Upsert suspend fun putDebt(rows: List<DebtRow>)
    @Transaction @Query("DELETE FROM debts WHERE id IN (:ids)") suspend fun deleteDebts(ids: List<String>)
    @Transaction @Query("DELETE FROM debts") suspend fun clearDebt()

    @Transaction @Query("SELECT * FROM expenses") suspend fun expenses(): List<ExpenseRow>
    @Transaction @Upsert suspend fun putExpense(rows: List<ExpenseRow>)
    @Transaction @Query("DELETE FROM expenses WHERE id IN (:ids)") suspend fun deleteExpenses(ids: List<String>)
    @Transaction @Query("DELETE FROM expenses") suspend fun clearExpense()

    @Transaction @Query("SELECT * FROM audit") suspend fun audit(): List<AuditRow>
    @Transaction @Upsert suspend fun putAudit(rows: List<AuditRow>)
    @Transaction @Query("DELETE FROM audit WHERE id IN (:ids)") suspend fun deleteAudit(ids: List<String>)
    @Transaction @Query("DELETE FROM audit") suspend fun clearAudit()

    @Transaction @Query("SELECT * FROM users") suspend fun users(): List<LocalUserRow>
    @Transaction @Upsert suspend fun putLocalUser(rows: List<LocalUserRow>)
    @Transaction @Query("DELETE FROM users WHERE id IN (:ids)") suspend fun deleteLocalUsers(ids: List<String>)
    @Transaction @Query("DELETE FROM users") suspend fun clearLocalUser()

    @Transaction @Query("SELECT * FROM drafts") suspend fun drafts(): List<DraftRow>
    @Transaction @Upsert suspend fun putDraft(rows: List<DraftRow>)
    @Transaction @Query("DELETE FROM drafts WHERE id IN (:ids)") suspend fun deleteDrafts(ids: List<String>)
    @Transaction @Query("DELETE FROM drafts") suspend fun clearDraft()

    /**
     * Returns only rows of the given kind, so a row sharing an id under another kind is left out.
     */
    @Transaction @Query("SELECT * FROM business_records WHERE kind = :kind") suspend fun records(kind: String): List<RecordRow>
    /**
     * The composite (kind, id) key decides between insert and update, so a row replaces only a
     * stored row with the same kind and the same id.
     */
    @Transaction @Upsert suspend fun putRecords(rows: List<RecordRow>)
    /**
     * Scoped to one kind: kind "a" with ids ["1"] removes ("a", "1") but leaves ("b", "1") in
     * place.
     */
    @Transaction @Query("DELETE FROM business_records WHERE kind = :kind AND id IN (:ids)") suspend fun deleteRecords(kind: String, ids: List<String>)
    /**
     * Unlike records and deleteRecords, this ignores kind and empties the whole table.
     */
    @Transaction @Query("DELETE FROM business_records") suspend fun clearRecords()

    /**
     * Upsert on the business id replaces the single stored row whenever the row passed in carries
     * id 1.
     */
    @Transaction
    @Upsert
    suspend fun putBusiness(row: BusinessRow)

    /**
     * Removes the business row; after this, revision() and business() return null until
     * putBusiness stores a row again.
     */
    @Transaction
    @Query("DELETE FROM business")
    suspend fun clearBusiness()
}
