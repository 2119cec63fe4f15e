/*
 * Implements MealDao on Room's SQLite connection. Meals and food items are written with INSERT OR
 * REPLACE, food items are updated by id, and meals are deleted by id, each write in its own
 * transaction. insertMeal runs the interface's own body in one enclosing transaction. observeAll
 * steps the meals query twice. The first pass gathers meal ids into an ArrayMap and the helper
 * fills each id's list with a single IN query. The second pass builds one MealWithItems per meal
 * from those lists, newest loggedAt first.
 */
package app.fuel.data

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MealDao_Impl(
  __db: RoomDatabase,
) : MealDao {
  private val __db: RoomDatabase

  /**
   * One insert adapter for meal rows and one for food item rows are each built once in init. The
   * update adapter works on food items only.
   */
  private val __insertAdapterOfMealEntity: EntityInsertAdapter<MealEntity>

  private val __insertAdapterOfFoodItemEntity: EntityInsertAdapter<FoodItemEntity>

  private val __updateAdapterOfFoodItemEntity: EntityDeleteOrUpdateAdapter<FoodItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMealEntity = object : EntityInsertAdapter<MealEntity>() {
      // With OR REPLACE, a meal whose id already exists is replaced in full, including isPlanned
      // and note.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `meals` (`id`,`name`,`mealTypeRaw`,`loggedAt`,`confidenceRaw`,`imageSeed`,`note`,`isPlanned`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MealEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.mealTypeRaw)
        statement.bindLong(4, entity.loggedAt)
        statement.bindText(5, entity.confidenceRaw)
        // imageSeed is an Int stored as an integer column and widened to Long for binding.
        statement.bindLong(6, entity.imageSeed.toLong())
        statement.bindText(7, entity.note)
        // isPlanned is stored as 1 or 0.
        val _tmp: Int = if (entity.isPlanned) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
    this.__insertAdapterOfFoodItemEntity = object : EntityInsertAdapter<FoodItemEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `food_items` (`id`,`mealId`,`name`,`quantity`,`unit`,`calories`,`protein`,`carbs`,`fat`,`matchedKey`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FoodItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mealId)
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.quantity)
        statement.bindText(5, entity.unit)
        statement.bindDouble(6, entity.calories)
        statement.bindDouble(7, entity.protein)
        statement.bindDouble(8, entity.carbs)
        statement.bindDouble(9, entity.fat)
        // matchedKey is the one nullable column here. A null is bound as SQL NULL, not as text.
        val _tmpMatchedKey: String? = entity.matchedKey
        if (_tmpMatchedKey == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMatchedKey)
        }
      }
    }
    // @Update's default strategy is ABORT; the row is found by its primary key, bound last.
    this.__updateAdapterOfFoodItemEntity = object : EntityDeleteOrUpdateAdapter<FoodItemEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `food_items` SET `id` = ?,`mealId` = ?,`name` = ?,`quantity` = ?,`unit` = ?,`calories` = ?,`protein` = ?,`carbs` = ?,`fat` = ?,`matchedKey` = ? WHERE `id` = ?"

      // Positions 1 to 10 set every column, and position 11 picks the row to change.
      protected override fun bind(statement: SQLiteStatement, entity: FoodItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mealId)
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.quantity)
        statement.bindText(5, entity.unit)
        statement.bindDouble(6, entity.calories)
        statement.bindDouble(7, entity.protein)
        statement.bindDouble(8, entity.carbs)
        statement.bindDouble(9, entity.fat)
        val _tmpMatchedKey: String? = entity.matchedKey
        if (_tmpMatchedKey == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpMatchedKey)
        }
        // The WHERE id comes from the same entity.id as the SET id, so an update rewrites a row in
        // place and cannot move it to a new id. An id with no row updates nothing.
        statement.bindText(11, entity.id)
      }
    }
  }

  /**
   * A single meal row is written in its own transaction; its food items are not touched.
   */
  public override suspend fun insertMealRow(meal: MealEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMealEntity.insert(_connection, meal)
  }

  /**
   * The whole list goes in one transaction, so an exception part way through leaves none of the
   * items stored.
   */
  public override suspend fun insertItems(items: List<FoodItemEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFoodItemEntity.insert(_connection, items)
  }

  /**
   * handle runs the UPDATE for this one entity inside a write transaction.
   */
  public override suspend fun updateItem(item: FoodItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfFoodItemEntity.handle(_connection, item)
  }

  /**
   * This wraps the interface's default body in a transaction, as PlanDao_Impl does for
   * replaceWith.
   */
  public override suspend fun insertMeal(meal: MealEntity, items: List<FoodItemEntity>): Unit =
      performInTransactionSuspending(__db) {
    // Since both inserts share one transaction, a failure while inserting the items also rolls
    // back the meal row.
    super@MealDao_Impl.insertMeal(meal, items)
  }

  public override fun observeAll(): Flow<List<MealWithItems>> {
    // Meals come back newest first by loggedAt. That order is kept in the result list because the
    // second pass reads rows in the same order.
    val _sql: String = "SELECT * FROM meals ORDER BY loggedAt DESC"
    // The meals and their items are read in one transaction, and the flow re-runs when either
    // table changes.
    return createFlow(__db, true, arrayOf("food_items", "meals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Meal columns are looked up by name, because SELECT * does not fix their positions.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMealTypeRaw: Int = getColumnIndexOrThrow(_stmt, "mealTypeRaw")
        val _columnIndexOfLoggedAt: Int = getColumnIndexOrThrow(_stmt, "loggedAt")
        val _columnIndexOfConfidenceRaw: Int = getColumnIndexOrThrow(_stmt, "confidenceRaw")
        val _columnIndexOfImageSeed: Int = getColumnIndexOrThrow(_stmt, "imageSeed")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsPlanned: Int = getColumnIndexOrThrow(_stmt, "isPlanned")
        // First pass collects the meal ids, then their items are fetched in one query.
        val _collectionItems: ArrayMap<String, MutableList<FoodItemEntity>> = ArrayMap()
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // The map holds one list per id, so a repeated id would still share a single list.
          if (!_collectionItems.containsKey(_tmpKey)) {
            _collectionItems.put(_tmpKey, mutableListOf())
          }
        }
        // reset rewinds the statement to its first row. Without it, the second loop would step
        // past the end at once and return an empty list.
        _stmt.reset()
        // After this call, each meal id's list holds that meal's food items. A meal with no items
        // keeps the empty list made in the first pass.
        __fetchRelationshipfoodItemsAsappFuelDataFoodItemEntity(_connection, _collectionItems)
        val _result: MutableList<MealWithItems> = mutableListOf()
        while (_stmt.step()) {
          val _item: MealWithItems
          val _tmpMeal: MealEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMealTypeRaw: String
          _tmpMealTypeRaw = _stmt.getText(_columnIndexOfMealTypeRaw)
          val _tmpLoggedAt: Long
          _tmpLoggedAt = _stmt.getLong(_columnIndexOfLoggedAt)
          val _tmpConfidenceRaw: String
          _tmpConfidenceRaw = _stmt.getText(_columnIndexOfConfidenceRaw)
          val _tmpImageSeed: Int
          _tmpImageSeed = _stmt.getLong(_columnIndexOfImageSeed).toInt()
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsPlanned: Boolean
          val _tmp: Int
          // Any non-zero isPlanned value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsPlanned).toInt()
          _tmpIsPlanned = _tmp != 0
          _tmpMeal =
              MealEntity(_tmpId,_tmpName,_tmpMealTypeRaw,_tmpLoggedAt,_tmpConfidenceRaw,_tmpImageSeed,_tmpNote,_tmpIsPlanned)
          val _tmpItemsCollection: MutableList<FoodItemEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          // Every id seen in the first pass was given a list, so the lookup succeeds as long as
          // the second pass returns the same rows.
          _tmpItemsCollection = checkNotNull(_collectionItems.get(_tmpKey_1))
          // The MealWithItems keeps the very list the helper filled, not a copy of it.
          _item = MealWithItems(_tmpMeal,_tmpItemsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMeal(id: String) {
    val _sql: String = "DELETE FROM meals WHERE id = ?"
    // The food_items foreign key cascades, so the meal's items go with it.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // An id with no matching meal deletes nothing and raises no error.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getItem(id: String): FoodItemEntity? {
    val _sql: String = "SELECT * FROM food_items WHERE id = ?"
    // This is a one-shot read-only lookup by id. Only the first row is read, and null is returned
    // when no row matches.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMealId: Int = getColumnIndexOrThrow(_stmt, "mealId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfCalories: Int = getColumnIndexOrThrow(_stmt, "calories")
        val _columnIndexOfProtein: Int = getColumnIndexOrThrow(_stmt, "protein")
        val _columnIndexOfCarbs: Int = getColumnIndexOrThrow(_stmt, "carbs")
        val _columnIndexOfFat: Int = getColumnIndexOrThrow(_stmt, "fat")
        val _columnIndexOfMatchedKey: Int = getColumnIndexOrThrow(_stmt, "matchedKey")
        val _result: FoodItemEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String
          _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpCalories: Double
          _tmpCalories = _stmt.getDouble(_columnIndexOfCalories)
          val _tmpProtein: Double
          _tmpProtein = _stmt.getDouble(_columnIndexOfProtein)
          val _tmpCarbs: Double
          _tmpCarbs = _stmt.getDouble(_columnIndexOfCarbs)
          val _tmpFat: Double
          _tmpFat = _stmt.getDouble(_columnIndexOfFat)
          val _tmpMatchedKey: String?
          if (_stmt.isNull(_columnIndexOfMatchedKey)) {
            _tmpMatchedKey = null
          } else {
            _tmpMatchedKey = _stmt.getText(_columnIndexOfMatchedKey)
          }
          _result =
              FoodItemEntity(_tmpId,_tmpMealId,_tmpName,_tmpQuantity,_tmpUnit,_tmpCalories,_tmpProtein,_tmpCarbs,_tmpFat,_tmpMatchedKey)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills each meal id's list with its food_items rows; key sets over 999 ids are fetched in
   * chunks, so the bound parameters stay under SQLite's limit.
   */
  private fun __fetchRelationshipfoodItemsAsappFuelDataFoodItemEntity(_connection: SQLiteConnection,
      _map: ArrayMap<String, MutableList<FoodItemEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    // An empty map means there are no meals. The helper returns before building a query, which
    // would otherwise end in an empty "IN ()".
    if (__mapKeySet.isEmpty()) {
      return
    }
    // recursiveFetchArrayMap splits the map into sub-maps of at most 999 keys and calls this
    // helper on each. For example, 2500 meals are fetched as 999, 999 and 502 ids. The sub-maps
    // hold the same list objects, so the items land in the original map.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipfoodItemsAsappFuelDataFoodItemEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`mealId`,`name`,`quantity`,`unit`,`calories`,`protein`,`carbs`,`fat`,`matchedKey` FROM `food_items` WHERE `mealId` IN (")
    val _inputSize: Int = __mapKeySet.size
    // One placeholder is written per key. For example, three ids give "?,?,?".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound 1-based in the key set's iteration order, matching the placeholders just
    // written.
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // If the mealId column is absent, the helper returns with every list left empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "mealId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indices are safe here, because the SELECT names its columns in this exact order.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfMealId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfQuantity: Int = 3
      val _columnIndexOfUnit: Int = 4
      val _columnIndexOfCalories: Int = 5
      val _columnIndexOfProtein: Int = 6
      val _columnIndexOfCarbs: Int = 7
      val _columnIndexOfFat: Int = 8
      val _columnIndexOfMatchedKey: Int = 9
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // A row whose mealId is not in the map is skipped.
        val _tmpRelation: MutableList<FoodItemEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: FoodItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMealId: String
          _tmpMealId = _stmt.getText(_columnIndexOfMealId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpCalories: Double
          _tmpCalories = _stmt.getDouble(_columnIndexOfCalories)
          val _tmpProtein: Double
          _tmpProtein = _stmt.getDouble(_columnIndexOfProtein)
          val _tmpCarbs: Double
          _tmpCarbs = _stmt.getDouble(_columnIndexOfCarbs)
          val _tmpFat: Double
          _tmpFat = _stmt.getDouble(_columnIndexOfFat)
          val _tmpMatchedKey: String?
          if (_stmt.isNull(_columnIndexOfMatchedKey)) {
            _tmpMatchedKey = null
          } else {
            _tmpMatchedKey = _stmt.getText(_columnIndexOfMatchedKey)
          }
          _item_1 =
              FoodItemEntity(_tmpId,_tmpMealId,_tmpName,_tmpQuantity,_tmpUnit,_tmpCalories,_tmpProtein,_tmpCarbs,_tmpFat,_tmpMatchedKey)
          // The item is added to the list already stored in the map, which observeAll later hands
          // to MealWithItems.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are listed. Every column maps directly to text, integer or real.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
