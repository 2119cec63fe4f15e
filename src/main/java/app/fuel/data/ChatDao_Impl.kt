/*
 * Implements ChatDao on top of a RoomDatabase. insert binds an entity's seven fields into an
 * INSERT OR REPLACE statement. observeAll wraps its SELECT in a Flow that runs again whenever
 * chat_messages changes, and it maps each row back to an entity. deleteAll empties the table. Both
 * writes go through performSuspending as suspending calls.
 */
package app.fuel.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "CAST_NEVER_SUCCEEDS")
internal class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }


  /**
   * The adapter is built once and reused. The column order in its SQL fixes the 1-based bind
   * indexes below, so a new column needs changes in both places.
   */
  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity> =
      object : EntityInsertAdapter<ChatMessageEntity>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `chat_messages` (`id`,`roleRaw`,`kindRaw`,`text`,`createdAt`,`payloadJson`,`linkedMealId`) VALUES (?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
          statement.bindText(1, entity.id)
          statement.bindText(2, entity.roleRaw)
          statement.bindText(3, entity.kindRaw)
          statement.bindText(4, entity.text)
          statement.bindLong(5, entity.createdAt)
          // Nullable fields need an explicit bindNull, so a missing payload or meal link is stored
          // as SQL NULL and not as text.
          val _tmpPayloadJson: String? = entity.payloadJson
          if (_tmpPayloadJson == null) {
            statement.bindNull(6)
          } else {
            statement.bindText(6, _tmpPayloadJson)
          }
          val _tmpLinkedMealId: String? = entity.linkedMealId
          if (_tmpLinkedMealId == null) {
            statement.bindNull(7)
          } else {
            statement.bindText(7, _tmpLinkedMealId)
          }
        }
      }

  /**
   * The arguments false and true ask for a writable connection inside a transaction. On an id
   * clash the existing row is replaced, not duplicated.
   */
  public override suspend fun insert(m: ChatMessageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfChatMessageEntity.insert(_connection, m)
  }

  public override fun observeAll(): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM chat_messages ORDER BY createdAt"
    // The table list tells Room which invalidations run this query again, and each run emits a
    // fresh full list.
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run and throw if a column is absent, so
        // reading stays correct even if the table's column order differs from the entity's.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRoleRaw: Int = getColumnIndexOrThrow(_stmt, "roleRaw")
        val _columnIndexOfKindRaw: Int = getColumnIndexOrThrow(_stmt, "kindRaw")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfLinkedMealId: Int = getColumnIndexOrThrow(_stmt, "linkedMealId")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        // step() advances one row and returns false after the last, so an empty table yields an
        // empty list.
        while (_stmt.step()) {
          val _item: ChatMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRoleRaw: String
          _tmpRoleRaw = _stmt.getText(_columnIndexOfRoleRaw)
          val _tmpKindRaw: String
          _tmpKindRaw = _stmt.getText(_columnIndexOfKindRaw)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpLinkedMealId: String?
          if (_stmt.isNull(_columnIndexOfLinkedMealId)) {
            _tmpLinkedMealId = null
          } else {
            _tmpLinkedMealId = _stmt.getText(_columnIndexOfLinkedMealId)
          }
          _item =
              ChatMessageEntity(_tmpId,_tmpRoleRaw,_tmpKindRaw,_tmpText,_tmpCreatedAt,_tmpPayloadJson,_tmpLinkedMealId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in one transaction, and observeAll collectors then get an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM chat_messages"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are listed because every column maps to a String, a Long or a nullable
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
