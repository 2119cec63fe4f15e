/*
 * Implements PlanDao on a RoomDatabase by preparing SQLite statements on connections handed out by
 * Room's performSuspending, performInTransactionSuspending and createFlow helpers. All writes go
 * through one insert-or-replace adapter that is built in init. Both latest-plan reads share the
 * same query and column mapping. The only difference is that one runs once and the other re-runs
 * whenever stored_plans changes. replaceWith wraps the interface's default delete-then-insert body
 * in a transaction, and every prepared statement is closed in a finally block.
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
public class PlanDao_Impl(
  __db: RoomDatabase,
) : PlanDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStoredPlanEntity: EntityInsertAdapter<StoredPlanEntity>
  init {
    this.__db = __db
    // Binds the five columns in declaration order; OR REPLACE makes an insert with an existing id
    // overwrite that row instead of failing.
    this.__insertAdapterOfStoredPlanEntity = object : EntityInsertAdapter<StoredPlanEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `stored_plans` (`id`,`createdAt`,`days`,`mealsPerDay`,`resultJson`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoredPlanEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.createdAt)
        statement.bindLong(3, entity.days.toLong())
        statement.bindLong(4, entity.mealsPerDay.toLong())
        val _tmpResultJson: String? = entity.resultJson
        // resultJson is nullable, so an absent value is bound as SQL NULL rather than text.
        if (_tmpResultJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpResultJson)
        }
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction.
   */
  public override suspend fun insert(plan: StoredPlanEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfStoredPlanEntity.insert(_connection, plan)
  }

  public override suspend fun replaceWith(plan: StoredPlanEntity): Unit =
      performInTransactionSuspending(__db) {
    // Calls the interface's default body, so its deleteAll and insert calls both run inside the
    // transaction opened here.
    super@PlanDao_Impl.replaceWith(plan)
  }

  public override fun observeLatest(): Flow<StoredPlanEntity?> {
    val _sql: String = "SELECT * FROM stored_plans ORDER BY createdAt DESC LIMIT 1"
    // The flow re-runs the query each time stored_plans is invalidated, for example after insert
    // or deleteAll, and emits the newest row or null.
    return createFlow(__db, false, arrayOf("stored_plans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name, and a missing column throws instead of reading the wrong
        // field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfMealsPerDay: Int = getColumnIndexOrThrow(_stmt, "mealsPerDay")
        val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
        val _result: StoredPlanEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDays: Int
          // Integer columns come back as Long and are narrowed to the entity's Int fields.
          _tmpDays = _stmt.getLong(_columnIndexOfDays).toInt()
          val _tmpMealsPerDay: Int
          _tmpMealsPerDay = _stmt.getLong(_columnIndexOfMealsPerDay).toInt()
          val _tmpResultJson: String?
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
          }
          _result = StoredPlanEntity(_tmpId,_tmpCreatedAt,_tmpDays,_tmpMealsPerDay,_tmpResultJson)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closing in finally releases the statement even if reading a column throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatest(): StoredPlanEntity? {
    val _sql: String = "SELECT * FROM stored_plans ORDER BY createdAt DESC LIMIT 1"
    // Runs read-only and outside a transaction, with the same mapping as observeLatest but
    // evaluated once.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfMealsPerDay: Int = getColumnIndexOrThrow(_stmt, "mealsPerDay")
        val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
        val _result: StoredPlanEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDays: Int
          _tmpDays = _stmt.getLong(_columnIndexOfDays).toInt()
          val _tmpMealsPerDay: Int
          _tmpMealsPerDay = _stmt.getLong(_columnIndexOfMealsPerDay).toInt()
          val _tmpResultJson: String?
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResultJson = null
          } else {
            _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
          }
          _result = StoredPlanEntity(_tmpId,_tmpCreatedAt,_tmpDays,_tmpMealsPerDay,_tmpResultJson)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM stored_plans"
    // Runs as a write in a transaction, and a single step executes the whole delete.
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
     * Every column maps directly to text or integer, so no type converters are registered.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
