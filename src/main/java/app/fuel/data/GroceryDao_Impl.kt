/*
 * Implements GroceryDao on Room's SQLite connection. Writes go through one insert adapter or
 * prepared UPDATE and DELETE statements, each run by performSuspending with write access inside a
 * transaction. Reads come either once from getAll or as a Flow from observeAll, which re-runs
 * whenever grocery_items changes; both return rows in sortIndex order. isChecked is stored as the
 * integers 1 and 0 and read back as true for any non-zero value. replaceAll runs the interface's
 * own delete-then-insert body inside one enclosing transaction.
 */
package app.fuel.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class GroceryDao_Impl(
  __db: RoomDatabase,
) : GroceryDao {
  private val __db: RoomDatabase

  /**
   * The single insert adapter is built once in init and reused by every insertAll call.
   */
  private val __insertAdapterOfGroceryItemEntity: EntityInsertAdapter<GroceryItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroceryItemEntity = object : EntityInsertAdapter<GroceryItemEntity>() {
      // INSERT OR REPLACE means a row whose id already exists is replaced whole. For example,
      // re-inserting id "a" with isChecked false unchecks an item that was checked.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `grocery_items` (`id`,`name`,`quantity`,`unit`,`sectionRaw`,`isChecked`,`sortIndex`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and follow the column order in createQuery exactly. Reordering
      // one side without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: GroceryItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.quantity)
        statement.bindText(4, entity.unit)
        statement.bindText(5, entity.sectionRaw)
        // The Boolean is stored as an integer: true becomes 1, false becomes 0.
        val _tmp: Int = if (entity.isChecked) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.sortIndex.toLong())
        statement.bindLong(8, entity.createdAt)
      }
    }
  }

  /**
   * The arguments are isReadOnly false and inTransaction true. The whole list is written in one
   * transaction, so an exception part way through leaves none of it stored. An empty list writes
   * nothing.
   */
  public override suspend fun insertAll(items: List<GroceryItemEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroceryItemEntity.insert(_connection, items)
  }

  /**
   * This wraps the interface's default body in a transaction. The deleteAllRows and insertAll
   * calls inside it join that one transaction.
   */
  public override suspend fun replaceAll(items: List<GroceryItemEntity>): Unit =
      performInTransactionSuspending(__db) {
    // Because deleteAllRows and insertAll share this transaction, a failing insert also rolls back
    // the delete, and the old list stays.
    super@GroceryDao_Impl.replaceAll(items)
  }

  public override fun observeAll(): Flow<List<GroceryItemEntity>> {
    val _sql: String = "SELECT * FROM grocery_items ORDER BY sortIndex"
    // The query is not wrapped in a transaction. The flow re-queries and emits the full sorted
    // list each time grocery_items is invalidated.
    return createFlow(__db, false, arrayOf("grocery_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, because SELECT * does not fix their positions. A missing
        // column throws rather than reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfSectionRaw: Int = getColumnIndexOrThrow(_stmt, "sectionRaw")
        val _columnIndexOfIsChecked: Int = getColumnIndexOrThrow(_stmt, "isChecked")
        val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sortIndex")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GroceryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroceryItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpSectionRaw: String
          _tmpSectionRaw = _stmt.getText(_columnIndexOfSectionRaw)
          val _tmpIsChecked: Boolean
          val _tmp: Int
          // Any non-zero stored value reads as checked, not only 1.
          _tmp = _stmt.getLong(_columnIndexOfIsChecked).toInt()
          _tmpIsChecked = _tmp != 0
          val _tmpSortIndex: Int
          // The stored integer is read as a Long and narrowed with toInt(). A value beyond Int's
          // range would wrap.
          _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              GroceryItemEntity(_tmpId,_tmpName,_tmpQuantity,_tmpUnit,_tmpSectionRaw,_tmpIsChecked,_tmpSortIndex,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<GroceryItemEntity> {
    val _sql: String = "SELECT * FROM grocery_items ORDER BY sortIndex"
    // This is a one-shot read on a read-only connection with no transaction. It returns an empty
    // list when the table has no rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfSectionRaw: Int = getColumnIndexOrThrow(_stmt, "sectionRaw")
        val _columnIndexOfIsChecked: Int = getColumnIndexOrThrow(_stmt, "isChecked")
        val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sortIndex")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GroceryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroceryItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpSectionRaw: String
          _tmpSectionRaw = _stmt.getText(_columnIndexOfSectionRaw)
          val _tmpIsChecked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsChecked).toInt()
          _tmpIsChecked = _tmp != 0
          val _tmpSortIndex: Int
          _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              GroceryItemEntity(_tmpId,_tmpName,_tmpQuantity,_tmpUnit,_tmpSectionRaw,_tmpIsChecked,_tmpSortIndex,_tmpCreatedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllRows() {
    val _sql: String = "DELETE FROM grocery_items"
    // The DELETE has no WHERE clause, so every grocery row is removed.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setChecked(id: String, checked: Boolean) {
    val _sql: String = "UPDATE grocery_items SET isChecked = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (checked) 1 else 0
        // The first placeholder gets checked as 1 or 0 and the second gets the id. An id with no
        // row changes nothing and raises no error.
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetChecks() {
    // Every row is unchecked in one statement, whatever its section or order.
    val _sql: String = "UPDATE grocery_items SET isChecked = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed. Every column maps directly to text, integer or real.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
