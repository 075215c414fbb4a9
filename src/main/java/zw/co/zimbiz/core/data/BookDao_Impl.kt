package zw.co.zimbiz.core.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/** DAO implementation for [BookDao]. */
public class BookDao_Impl(
  db: RoomDatabase,
) : BookDao {
  /**
   * Database that every read and write runs against. Each method passes it to performSuspending,
   * which supplies the connection and, for writes, wraps the work in a transaction.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert with an update for the business table. Upsert runs the insert first and
   * switches to the update when the insert hits a conflict on the key, so putBusiness works
   * whether or not the row already exists.
   */
  private val __upsertAdapterOfBusinessRow: EntityUpsertAdapter<BusinessRow>

  /**
   * Upsert pair for business_records. Unlike the other tables, its update matches on kind and id
   * together, so one id can exist once under each kind.
   */
  private val __upsertAdapterOfRecordRow: EntityUpsertAdapter<RecordRow>

  /**
   * Upsert pair for drafts, keyed by a text id alone.
   */
  private val __upsertAdapterOfDraftRow: EntityUpsertAdapter<DraftRow>

  /**
   * Upsert pair for products, keyed by a text id.
   */
  private val __upsertAdapterOfProductRow: EntityUpsertAdapter<ProductRow>

  /**
   * Upsert pair for customers, keyed by a text id.
   */
  private val __upsertAdapterOfCustomerRow: EntityUpsertAdapter<CustomerRow>

  /**
   * Upsert pair for sales, keyed by a text id.
   */
  private val __upsertAdapterOfSaleRow: EntityUpsertAdapter<SaleRow>

  /**
   * Upsert pair for movements, keyed by a text id.
   */
  private val __upsertAdapterOfMovementRow: EntityUpsertAdapter<MovementRow>

  /**
   * Upsert pair for debts, keyed by a text id.
   */
  private val __upsertAdapterOfDebtRow: EntityUpsertAdapter<DebtRow>

  /**
   * Upsert pair for expenses, keyed by a text id.
   */
  private val __upsertAdapterOfExpenseRow: EntityUpsertAdapter<ExpenseRow>

  /**
   * Upsert pair for audit, keyed by a text id.
   */
  private val __upsertAdapterOfAuditRow: EntityUpsertAdapter<AuditRow>

  /**
   * Upsert pair for users, filled from LocalUserRow and keyed by a text id.
   */
  private val __upsertAdapterOfLocalUserRow: EntityUpsertAdapter<LocalUserRow>
  /**
   * Every adapter is built once here and reused by the put methods. Each SQL string is fixed, so
   * the insert and update statements need no per-call building.
   */
  init {
    this.__db = db
    // The insert's bind order must follow its column list: id at 1, payload at 2, revision at 3.
    this.__upsertAdapterOfBusinessRow = EntityUpsertAdapter<BusinessRow>(object : EntityInsertAdapter<BusinessRow>() {
      protected override fun createQuery(): String = "INSERT INTO `business` (`id`,`payload`,`revision`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BusinessRow) {
        // The Int id is widened to Long because SQLite integers are bound through bindLong. For
        // example, id 1 binds as 1L, and business() narrows it back with toInt.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.revision)
      }
    }, object : EntityDeleteOrUpdateAdapter<BusinessRow>() {
      // The update sets id to the same value its WHERE clause matches on. The key therefore never
      // changes, and in effect only payload and revision are rewritten.
      protected override fun createQuery(): String = "UPDATE `business` SET `id` = ?,`payload` = ?,`revision` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BusinessRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.revision)
        // Parameter 4 feeds the WHERE clause. It must repeat the id bound at 1, or the update
        // would touch a different row or none.
        statement.bindLong(4, entity.id.toLong())
      }
    })
    // Records carry kind first, then id, then payload, and the binds below follow that column
    // order.
    this.__upsertAdapterOfRecordRow = EntityUpsertAdapter<RecordRow>(object : EntityInsertAdapter<RecordRow>() {
      protected override fun createQuery(): String = "INSERT INTO `business_records` (`kind`,`id`,`payload`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordRow) {
        statement.bindText(1, entity.kind)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<RecordRow>() {
      // Both kind and id must match. Upserting ("sale", "7") leaves ("draft", "7") untouched.
      protected override fun createQuery(): String = "UPDATE `business_records` SET `kind` = ?,`id` = ?,`payload` = ? WHERE `kind` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordRow) {
        statement.bindText(1, entity.kind)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.payload)
        // Parameters 4 and 5 repeat the key for the WHERE clause, in the same kind-then-id order
        // as the condition.
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.id)
      }
    })
    // Drafts bind id at 1 and payload at 2. The single-key tables that follow share this
    // two-column layout.
    this.__upsertAdapterOfDraftRow = EntityUpsertAdapter<DraftRow>(object : EntityInsertAdapter<DraftRow>() {
      protected override fun createQuery(): String = "INSERT INTO `drafts` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DraftRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<DraftRow>() {
      // Key unchanged; only payload is replaced when a draft with the same id already exists.
      protected override fun createQuery(): String = "UPDATE `drafts` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DraftRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        // Parameter 3 is the WHERE id and must equal the value bound at 1.
        statement.bindText(3, entity.id)
      }
    })
    // Products use the same id and payload shape; the payload text is stored as given, without
    // parsing.
    this.__upsertAdapterOfProductRow = EntityUpsertAdapter<ProductRow>(object : EntityInsertAdapter<ProductRow>() {
      protected override fun createQuery(): String = "INSERT INTO `products` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProductRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<ProductRow>() {
      // Rewrites the payload of the product whose id matches; the id itself is set to its own
      // value.
      protected override fun createQuery(): String = "UPDATE `products` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProductRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // Customers: two text columns, bound id first.
    this.__upsertAdapterOfCustomerRow = EntityUpsertAdapter<CustomerRow>(object : EntityInsertAdapter<CustomerRow>() {
      protected override fun createQuery(): String = "INSERT INTO `customers` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomerRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<CustomerRow>() {
      // Only the payload of a matching customer changes on upsert.
      protected override fun createQuery(): String = "UPDATE `customers` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CustomerRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // Sales: two text columns, bound id first.
    this.__upsertAdapterOfSaleRow = EntityUpsertAdapter<SaleRow>(object : EntityInsertAdapter<SaleRow>() {
      protected override fun createQuery(): String = "INSERT INTO `sales` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SaleRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<SaleRow>() {
      // The update keeps the sale's id and replaces its payload.
      protected override fun createQuery(): String = "UPDATE `sales` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SaleRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // Movements: two text columns, bound id first.
    this.__upsertAdapterOfMovementRow = EntityUpsertAdapter<MovementRow>(object : EntityInsertAdapter<MovementRow>() {
      protected override fun createQuery(): String = "INSERT INTO `movements` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MovementRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<MovementRow>() {
      // Update path for a movement whose id already exists.
      protected override fun createQuery(): String = "UPDATE `movements` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MovementRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // Debts: two text columns, bound id first.
    this.__upsertAdapterOfDebtRow = EntityUpsertAdapter<DebtRow>(object : EntityInsertAdapter<DebtRow>() {
      protected override fun createQuery(): String = "INSERT INTO `debts` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DebtRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<DebtRow>() {
      // Update path for a debt whose id already exists.
      protected override fun createQuery(): String = "UPDATE `debts` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DebtRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // Expenses: two text columns, bound id first.
    this.__upsertAdapterOfExpenseRow = EntityUpsertAdapter<ExpenseRow>(object : EntityInsertAdapter<ExpenseRow>() {
      protected override fun createQuery(): String = "INSERT INTO `expenses` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ExpenseRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<ExpenseRow>() {
      // Update path for an expense whose id already exists.
      protected override fun createQuery(): String = "UPDATE `expenses` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ExpenseRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // Audit rows go through the same upsert, so writing an existing audit id replaces its payload
    // and does not add a second entry.
    this.__upsertAdapterOfAuditRow = EntityUpsertAdapter<AuditRow>(object : EntityInsertAdapter<AuditRow>() {
      protected override fun createQuery(): String = "INSERT INTO `audit` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AuditRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<AuditRow>() {
      // Update path for an audit row whose id already exists.
      protected override fun createQuery(): String = "UPDATE `audit` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AuditRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
    // LocalUserRow values are written to the users table; the table name differs from the row type
    // name.
    this.__upsertAdapterOfLocalUserRow = EntityUpsertAdapter<LocalUserRow>(object : EntityInsertAdapter<LocalUserRow>() {
      protected override fun createQuery(): String = "INSERT INTO `users` (`id`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalUserRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalUserRow>() {
      // Update path for a user whose id already exists.
      protected override fun createQuery(): String = "UPDATE `users` SET `id` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalUserRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindText(3, entity.id)
      }
    })
  }

  /**
   * In performSuspending the flags mean not read-only and in a transaction. Only one row is
   * written here, since there is no list overload for business.
   */
  public override suspend fun putBusiness(row: BusinessRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfBusinessRow.upsert(_connection, row)
  }

  /**
   * The whole list is upserted inside one transaction, so an exception part way through rolls back
   * rows already written in this call. An empty list writes nothing.
   */
  public override suspend fun putRecords(rows: List<RecordRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRecordRow.upsert(_connection, rows)
  }

  /**
   * Each draft in the list is inserted, or updated if its id exists, within a single transaction.
   */
  public override suspend fun putDraft(rows: List<DraftRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDraftRow.upsert(_connection, rows)
  }

  /**
   * Same transactional upsert for products; on a failure no product in the list is kept.
   */
  public override suspend fun putProduct(rows: List<ProductRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfProductRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert for customers.
   */
  public override suspend fun putCustomer(rows: List<CustomerRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCustomerRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert for sales.
   */
  public override suspend fun putSale(rows: List<SaleRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSaleRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert for movements.
   */
  public override suspend fun putMovement(rows: List<MovementRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMovementRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert for debts.
   */
  public override suspend fun putDebt(rows: List<DebtRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDebtRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert for expenses.
   */
  public override suspend fun putExpense(rows: List<ExpenseRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfExpenseRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert for audit rows.
   */
  public override suspend fun putAudit(rows: List<AuditRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAuditRow.upsert(_connection, rows)
  }

  /**
   * Transactional list upsert into the users table.
   */
  public override suspend fun putLocalUser(rows: List<LocalUserRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalUserRow.upsert(_connection, rows)
  }

  /**
   * Returns at most one row. The query pins id to 1, so a business row stored under any other id
   * is never read back.
   */
  public override suspend fun business(): BusinessRow? {
    val _sql: String = "SELECT * FROM business WHERE id = 1"
    // Flags are read-only and no transaction, the opposite of the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query selects *. getColumnIndexOrThrow throws
        // if the table lacks one, which guards against a schema that no longer matches
        // BusinessRow.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _result: BusinessRow?
        if (_stmt.step()) {
          val _tmpId: Int
          // The stored integer is read as Long and narrowed to Int, mirroring the toLong in the
          // insert binding.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          _result = BusinessRow(_tmpId,_tmpPayload,_tmpRevision)
        } else {
          // No row with id 1 gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the revision of row 1, without loading the payload.
   */
  public override suspend fun revision(): Long? {
    // A single selected column means its index is 0, so no name lookup is needed below.
    val _sql: String = "SELECT revision FROM business WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record of one kind, or an empty list when none match.
   */
  public override suspend fun records(kind: String): List<RecordRow> {
    // Rows come back in rowid order. An upsert that takes the update path keeps the row's rowid
    // and therefore its place in the list.
    val _sql: String = "SELECT * FROM business_records WHERE kind = ? ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding happens before any step, and the single placeholder takes the kind at index 1.
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<RecordRow> = mutableListOf()
        // Each step advances one row. The loop ends when step returns false, so an empty result
        // leaves the list empty.
        while (_stmt.step()) {
          val _item: RecordRow
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // The constructor argument order is kind, id, payload, matching the RecordRow binds in
          // the insert adapter.
          _item = RecordRow(_tmpKind,_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every draft in rowid order; an empty table gives an empty list.
   */
  public override suspend fun drafts(): List<DraftRow> {
    val _sql: String = "SELECT * FROM drafts ORDER BY rowid"
    // This runs without a transaction, so it sees whatever has been committed when the statement
    // runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<DraftRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DraftRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = DraftRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists every product in rowid order.
   */
  public override suspend fun products(): List<ProductRow> {
    val _sql: String = "SELECT * FROM products ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<ProductRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Only id and payload are carried; the payload is not decoded here.
          _item = ProductRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every customer in rowid order.
   */
  public override suspend fun customers(): List<CustomerRow> {
    val _sql: String = "SELECT * FROM customers ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<CustomerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = CustomerRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every sale in rowid order.
   */
  public override suspend fun sales(): List<SaleRow> {
    val _sql: String = "SELECT * FROM sales ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<SaleRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SaleRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = SaleRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every movement in rowid order.
   */
  public override suspend fun movements(): List<MovementRow> {
    val _sql: String = "SELECT * FROM movements ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<MovementRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MovementRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = MovementRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every debt in rowid order.
   */
  public override suspend fun debts(): List<DebtRow> {
    val _sql: String = "SELECT * FROM debts ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<DebtRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DebtRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = DebtRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every expense in rowid order.
   */
  public override suspend fun expenses(): List<ExpenseRow> {
    val _sql: String = "SELECT * FROM expenses ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<ExpenseRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExpenseRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = ExpenseRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every audit row in rowid order.
   */
  public override suspend fun audit(): List<AuditRow> {
    val _sql: String = "SELECT * FROM audit ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<AuditRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AuditRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = AuditRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the users table into LocalUserRow values in rowid order.
   */
  public override suspend fun users(): List<LocalUserRow> {
    val _sql: String = "SELECT * FROM users ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<LocalUserRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalUserRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = LocalUserRow(_tmpId,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The DELETE has no WHERE clause, so every business row goes, not only id 1. Afterwards
   * business() and revision() both return null.
   */
  public override suspend fun clearBusiness(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM business"
    // One step runs the delete, and use closes the statement afterwards.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes only the listed ids of one kind; rows of other kinds that share those ids stay.
   */
  public override suspend fun deleteRecords(kind: String, ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM business_records WHERE kind = ? AND id IN (")
    val _inputSize: Int = ids.size
    // Appends one placeholder per id. With ids ["a","b"] the SQL becomes "DELETE FROM
    // business_records WHERE kind = ? AND id IN (?,?)". With an empty list the IN list is empty,
    // which SQLite treats as matching no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL is built from ids.size before the transaction opens, so the list must still hold
    // that many elements when the loop below binds it.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        // Index 1 is taken by kind, so ids start at 2. For ["a","b"], "a" binds at 2 and "b" at 3.
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step executes the delete, and ids that match no row are skipped without error.
        _stmt.step()
      }
    }
  }

  /**
   * Removes records of every kind at once, unlike deleteRecords.
   */
  public override suspend fun clearRecords(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM business_records"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes drafts by id, with one bound parameter per id; the number of ids is limited by
   * SQLite's cap on host parameters.
   */
  public override suspend fun deleteDrafts(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM drafts WHERE id IN (")
    val _inputSize: Int = ids.size
    // For three ids the clause becomes "id IN (?,?,?)". No kind parameter exists here, so binding
    // starts at index 1.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Missing ids are skipped silently, and duplicates in the list delete the same row once.
        _stmt.step()
      }
    }
  }

  /**
   * Empties the drafts table.
   */
  public override suspend fun clearDraft(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM drafts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes products by id, with the same placeholder building as deleteDrafts.
   */
  public override suspend fun deleteProducts(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM products WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // All listed products are removed in one statement inside the write transaction.
        _stmt.step()
      }
    }
  }

  /**
   * Empties the products table.
   */
  public override suspend fun clearProduct(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM products"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes customers by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteCustomers(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM customers WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the customers table.
   */
  public override suspend fun clearCustomer(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM customers"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes sales by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteSales(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sales WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the sales table.
   */
  public override suspend fun clearSale(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sales"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes movements by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteMovements(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM movements WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the movements table.
   */
  public override suspend fun clearMovement(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM movements"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes debts by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteDebts(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM debts WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the debts table.
   */
  public override suspend fun clearDebt(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM debts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes expenses by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteExpenses(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM expenses WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the expenses table.
   */
  public override suspend fun clearExpense(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM expenses"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes audit rows by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteAudit(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM audit WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the audit table.
   */
  public override suspend fun clearAudit(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM audit"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes rows from the users table by id, with one placeholder per element of ids.
   */
  public override suspend fun deleteLocalUsers(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM users WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Empties the users table.
   */
  public override suspend fun clearLocalUser(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM users"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Exposes the type converters this implementation depends on.
   */
  public companion object {
    /**
     * The list is empty because every column is read and bound directly as Long or text, so no
     * converter is required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
