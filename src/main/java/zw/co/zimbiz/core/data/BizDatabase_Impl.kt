/*
 * Implements the Room database behind BizDatabase: it creates, drops and checks eleven tables,
 * registers them for change tracking, and hands out one shared BookDao. When the file is opened,
 * Room takes the delegate from createOpenDelegate. It calls createAllTables for a new file,
 * brackets migrations with onPreMigrate and onPostMigrate, compares the tables on disk with the
 * expected shapes in onValidateSchema, and starts change tracking in onOpen. Nine tables share an
 * id-plus-payload shape, business adds a revision column, and business_records keys rows by kind
 * and id together. The same eleven names recur in createAllTables, dropAllTables, validation, the
 * tracker and clearAllTables, so a table added or renamed must change in every list.
 */
package zw.co.zimbiz.core.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class BizDatabase_Impl : BizDatabase() {
  /**
   * Built on the first call to dao() and reused after that, so every caller on this database
   * instance shares one BookDao_Impl; Kotlin's default lazy mode synchronizes that first
   * construction across threads.
   */
  private val bookDao: Lazy<BookDao> = lazy {
    BookDao_Impl(this)
  }

  /**
   * Room uses the returned delegate to create, migrate and check the schema, and compares its
   * version with the version stored in the file to decide whether migrations must run before
   * opening.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2 with an identity hash and a legacy hash; the identity hash must match the
    // value written into room_master_table in createAllTables, or an opened database is treated as a
    // different schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "502df2a330f74265e5d8eff93813dddc", "7d5484a8b3ef3d9c92f921c8da589437") {
      // Room calls this for a new database, and again after dropAllTables during a destructive
      // migration; IF NOT EXISTS makes each statement do nothing for a table already present, so
      // it never changes an existing table's columns.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Unlike the other tables, business has an INTEGER id and a revision column; the DAO only
        // ever reads the row with id 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `business` (`id` INTEGER NOT NULL, `payload` TEXT NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Each of the nine record tables from here to drafts stores one payload string per TEXT
        // id; id is the only key, so the DAO's upserts replace the row when the same id is written
        // again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `movements` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `debts` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `expenses` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drafts` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Here id alone need not be unique: the composite key keeps (kind "a", id "1") and (kind
        // "b", id "1") as two separate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `business_records` (`kind` TEXT NOT NULL, `id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`kind`, `id`))")
        // room_master_table is Room's own bookkeeping table, not an entity table: dropAllTables
        // does not drop it, and it is absent from the invalidation tracker and clearAllTables
        // lists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 holds the identity hash that Room compares on open; it must equal the hash passed
        // to the delegate above, so both change together whenever any table definition
        // changes.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '502df2a330f74265e5d8eff93813dddc')")
      }

      // Drops the eleven entity tables but keeps room_master_table; the createAllTables that
      // follows rewrites its hash row with INSERT OR REPLACE, so no duplicate row builds up.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `business`")
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `sales`")
        connection.execSQL("DROP TABLE IF EXISTS `movements`")
        connection.execSQL("DROP TABLE IF EXISTS `debts`")
        connection.execSQL("DROP TABLE IF EXISTS `expenses`")
        connection.execSQL("DROP TABLE IF EXISTS `audit`")
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `business_records`")
      }

      // Empty, so a new database holds no business row, and BookDao.revision() and business()
      // return null until putBusiness stores one.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Must run on every open so the InvalidationTracker built in createInvalidationTracker is
      // set up on this connection before observed queries depend on its change notices.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's full-text-search sync triggers before any migration step, so the steps can
      // alter tables without those triggers firing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty: with no FTS tables declared and an empty shadow-table map, there are no sync
      // triggers to restore after migrating.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order and returns at the first mismatch, so a failure message
      // names only the first table that differs, with its expected and found layouts; the result
      // is valid only when all eleven match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBusiness: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, notNull, key position, default and origin; the key
        // position is 0 for a non-key column and counts from 1 for key columns, so id here is the
        // sole key.
        _columnsBusiness.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBusiness.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // NOT NULL with no default, so every business row written must carry a revision value.
        _columnsBusiness.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBusiness: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBusiness: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBusiness: TableInfo = TableInfo("business", _columnsBusiness, _foreignKeysBusiness, _indicesBusiness)
        // TableInfo.read asks SQLite for the live table's layout; a table missing from the file,
        // or one with an extra, renamed or retyped column, compares unequal to the expected info.
        val _existingBusiness: TableInfo = TableInfo.read(connection, "business")
        // No exception here: the false result with its message goes back to Room, which turns it
        // into a failed open.
        if (!_infoBusiness.equals(_existingBusiness)) {
          // The message begins with the table and its row class, such as
          // business(zw.co.zimbiz.core.data.BusinessRow)., then prints the Expected layout and the
          // Found layout for comparison.
          return RoomOpenDelegate.ValidationResult(false, """
              |business(zw.co.zimbiz.core.data.BusinessRow).
              | Expected:
              |""".trimMargin() + _infoBusiness + """
              |
              | Found:
              |""".trimMargin() + _existingBusiness)
        }
        // Products through drafts repeat one check: a NOT NULL TEXT id at key position 1 and a NOT
        // NULL TEXT payload, with no foreign keys or indices expected, so adding an index to any
        // of them would fail validation.
        val _columnsProducts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProducts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts)
        val _existingProducts: TableInfo = TableInfo.read(connection, "products")
        if (!_infoProducts.equals(_existingProducts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |products(zw.co.zimbiz.core.data.ProductRow).
              | Expected:
              |""".trimMargin() + _infoProducts + """
              |
              | Found:
              |""".trimMargin() + _existingProducts)
        }
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers, _foreignKeysCustomers, _indicesCustomers)
        val _existingCustomers: TableInfo = TableInfo.read(connection, "customers")
        if (!_infoCustomers.equals(_existingCustomers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |customers(zw.co.zimbiz.core.data.CustomerRow).
              | Expected:
              |""".trimMargin() + _infoCustomers + """
              |
              | Found:
              |""".trimMargin() + _existingCustomers)
        }
        val _columnsSales: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSales.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSales.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSales: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSales: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSales: TableInfo = TableInfo("sales", _columnsSales, _foreignKeysSales, _indicesSales)
        val _existingSales: TableInfo = TableInfo.read(connection, "sales")
        if (!_infoSales.equals(_existingSales)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sales(zw.co.zimbiz.core.data.SaleRow).
              | Expected:
              |""".trimMargin() + _infoSales + """
              |
              | Found:
              |""".trimMargin() + _existingSales)
        }
        val _columnsMovements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMovements.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMovements.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMovements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMovements: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMovements: TableInfo = TableInfo("movements", _columnsMovements, _foreignKeysMovements, _indicesMovements)
        val _existingMovements: TableInfo = TableInfo.read(connection, "movements")
        if (!_infoMovements.equals(_existingMovements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |movements(zw.co.zimbiz.core.data.MovementRow).
              | Expected:
              |""".trimMargin() + _infoMovements + """
              |
              | Found:
              |""".trimMargin() + _existingMovements)
        }
        val _columnsDebts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDebts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDebts.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDebts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDebts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDebts: TableInfo = TableInfo("debts", _columnsDebts, _foreignKeysDebts, _indicesDebts)
        val _existingDebts: TableInfo = TableInfo.read(connection, "debts")
        if (!_infoDebts.equals(_existingDebts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |debts(zw.co.zimbiz.core.data.DebtRow).
              | Expected:
              |""".trimMargin() + _infoDebts + """
              |
              | Found:
              |""".trimMargin() + _existingDebts)
        }
        val _columnsExpenses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExpenses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExpenses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExpenses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExpenses: TableInfo = TableInfo("expenses", _columnsExpenses, _foreignKeysExpenses, _indicesExpenses)
        val _existingExpenses: TableInfo = TableInfo.read(connection, "expenses")
        if (!_infoExpenses.equals(_existingExpenses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |expenses(zw.co.zimbiz.core.data.ExpenseRow).
              | Expected:
              |""".trimMargin() + _infoExpenses + """
              |
              | Found:
              |""".trimMargin() + _existingExpenses)
        }
        val _columnsAudit: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAudit.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudit.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudit: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAudit: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAudit: TableInfo = TableInfo("audit", _columnsAudit, _foreignKeysAudit, _indicesAudit)
        val _existingAudit: TableInfo = TableInfo.read(connection, "audit")
        if (!_infoAudit.equals(_existingAudit)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |audit(zw.co.zimbiz.core.data.AuditRow).
              | Expected:
              |""".trimMargin() + _infoAudit + """
              |
              | Found:
              |""".trimMargin() + _existingAudit)
        }
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = TableInfo.read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          // The users table is reported under LocalUserRow, the row type the DAO reads and writes
          // for it.
          return RoomOpenDelegate.ValidationResult(false, """
              |users(zw.co.zimbiz.core.data.LocalUserRow).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        val _columnsDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDrafts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDrafts: TableInfo = TableInfo("drafts", _columnsDrafts, _foreignKeysDrafts, _indicesDrafts)
        val _existingDrafts: TableInfo = TableInfo.read(connection, "drafts")
        if (!_infoDrafts.equals(_existingDrafts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |drafts(zw.co.zimbiz.core.data.DraftRow).
              | Expected:
              |""".trimMargin() + _infoDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingDrafts)
        }
        val _columnsBusinessRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // kind is key position 1 and id position 2, matching the PRIMARY KEY(`kind`, `id`) order
        // in createAllTables; swapping them fails validation.
        _columnsBusinessRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBusinessRecords.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 0 marks payload as outside the key, so a row counts as a duplicate only when
        // both kind and id match.
        _columnsBusinessRecords.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBusinessRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBusinessRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBusinessRecords: TableInfo = TableInfo("business_records", _columnsBusinessRecords, _foreignKeysBusinessRecords, _indicesBusinessRecords)
        // Last table checked; a mismatch here means the ten tables before it already matched.
        val _existingBusinessRecords: TableInfo = TableInfo.read(connection, "business_records")
        if (!_infoBusinessRecords.equals(_existingBusinessRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |business_records(zw.co.zimbiz.core.data.RecordRow).
              | Expected:
              |""".trimMargin() + _infoBusinessRecords + """
              |
              | Found:
              |""".trimMargin() + _existingBusinessRecords)
        }
        // Reached only after all eleven tables matched; no message is needed for a valid result.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists every table whose changes observers can follow; the shadow-table and view maps stay
   * empty because the schema declares no FTS tables or views, and a table left off this list would
   * never notify its observers.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "business", "products", "customers", "sales", "movements", "debts", "expenses", "audit", "users", "drafts", "business_records")
  }

  /**
   * Deletes the rows of each listed table but keeps the tables, the identity hash and the schema
   * version; false reflects that no table declares foreign keys, and a table missing from this
   * list would keep its rows.
   */
  public override fun clearAllTables() {
    super.performClear(false, "business", "products", "customers", "sales", "movements", "debts",
        "expenses", "audit", "users", "drafts", "business_records")
  }

  /**
   * Pairs BookDao with the converter classes its implementation reports, so Room can match them
   * against converter instances supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BookDao::class, BookDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because no auto-migration needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Contributes no automatic migrations, so when the stored version differs from the
       * delegate's version, Room can apply only migrations supplied from elsewhere.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single BookDao_Impl held in bookDao, building it on the first call.
   */
  public override fun dao(): BookDao = bookDao.value
}
