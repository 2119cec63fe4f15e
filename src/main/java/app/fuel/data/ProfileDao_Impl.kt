/*
 * Implements ProfileDao for the user_profile table. upsert writes the whole row with INSERT OR
 * REPLACE in a write transaction. get reads once on a read-only connection, and observe returns a
 * Flow that re-runs whenever user_profile changes. Both reads fetch only the row with id 0, so a
 * profile saved under any other id is never returned by them. The preferred and avoided food lists
 * pass through as raw JSON text, neither parsed nor checked here.
 */
package app.fuel.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ProfileDao_Impl(
  __db: RoomDatabase,
) : ProfileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserProfileEntity: EntityInsertAdapter<UserProfileEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUserProfileEntity = object : EntityInsertAdapter<UserProfileEntity>() {
      // OR REPLACE means upserting an existing id replaces every column, createdAt included, with
      // the values of the entity passed in.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_profile` (`id`,`name`,`calorieTarget`,`proteinTarget`,`carbTarget`,`fatTarget`,`mealsPerDay`,`groceryDaysPerWeek`,`trainingDaysPerWeek`,`weightKg`,`preferredFoodsJson`,`avoidedFoodsJson`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
        // Int fields are widened to Long for binding.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.calorieTarget)
        statement.bindDouble(4, entity.proteinTarget)
        statement.bindDouble(5, entity.carbTarget)
        statement.bindDouble(6, entity.fatTarget)
        statement.bindLong(7, entity.mealsPerDay.toLong())
        statement.bindLong(8, entity.groceryDaysPerWeek.toLong())
        statement.bindLong(9, entity.trainingDaysPerWeek.toLong())
        statement.bindDouble(10, entity.weightKg)
        // The food list JSON is bound as plain text, exactly as given.
        statement.bindText(11, entity.preferredFoodsJson)
        statement.bindText(12, entity.avoidedFoodsJson)
        statement.bindLong(13, entity.createdAt)
      }
    }
  }

  /**
   * An upsert is a single insert-or-replace inside a write transaction. Whether it lands on the
   * row that get and observe read depends on the entity's id being 0.
   */
  public override suspend fun upsert(profile: UserProfileEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfUserProfileEntity.insert(_connection, profile)
  }

  public override suspend fun `get`(): UserProfileEntity? {
    // The id is fixed at 0 in the SQL, so get takes no argument and LIMIT 1 yields at most one
    // profile.
    val _sql: String = "SELECT * FROM user_profile WHERE id = 0 LIMIT 1"
    // This is a one-shot read-only query with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, because SELECT * does not fix their positions. A missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCalorieTarget: Int = getColumnIndexOrThrow(_stmt, "calorieTarget")
        val _columnIndexOfProteinTarget: Int = getColumnIndexOrThrow(_stmt, "proteinTarget")
        val _columnIndexOfCarbTarget: Int = getColumnIndexOrThrow(_stmt, "carbTarget")
        val _columnIndexOfFatTarget: Int = getColumnIndexOrThrow(_stmt, "fatTarget")
        val _columnIndexOfMealsPerDay: Int = getColumnIndexOrThrow(_stmt, "mealsPerDay")
        val _columnIndexOfGroceryDaysPerWeek: Int = getColumnIndexOrThrow(_stmt, "groceryDaysPerWeek")
        val _columnIndexOfTrainingDaysPerWeek: Int = getColumnIndexOrThrow(_stmt, "trainingDaysPerWeek")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfPreferredFoodsJson: Int = getColumnIndexOrThrow(_stmt, "preferredFoodsJson")
        val _columnIndexOfAvoidedFoodsJson: Int = getColumnIndexOrThrow(_stmt, "avoidedFoodsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // Integers are read as Long and narrowed with toInt().
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCalorieTarget: Double
          _tmpCalorieTarget = _stmt.getDouble(_columnIndexOfCalorieTarget)
          val _tmpProteinTarget: Double
          _tmpProteinTarget = _stmt.getDouble(_columnIndexOfProteinTarget)
          val _tmpCarbTarget: Double
          _tmpCarbTarget = _stmt.getDouble(_columnIndexOfCarbTarget)
          val _tmpFatTarget: Double
          _tmpFatTarget = _stmt.getDouble(_columnIndexOfFatTarget)
          val _tmpMealsPerDay: Int
          _tmpMealsPerDay = _stmt.getLong(_columnIndexOfMealsPerDay).toInt()
          val _tmpGroceryDaysPerWeek: Int
          _tmpGroceryDaysPerWeek = _stmt.getLong(_columnIndexOfGroceryDaysPerWeek).toInt()
          val _tmpTrainingDaysPerWeek: Int
          _tmpTrainingDaysPerWeek = _stmt.getLong(_columnIndexOfTrainingDaysPerWeek).toInt()
          val _tmpWeightKg: Double
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
          val _tmpPreferredFoodsJson: String
          // The JSON columns are returned as stored text. Turning them into lists is left to the
          // caller.
          _tmpPreferredFoodsJson = _stmt.getText(_columnIndexOfPreferredFoodsJson)
          val _tmpAvoidedFoodsJson: String
          _tmpAvoidedFoodsJson = _stmt.getText(_columnIndexOfAvoidedFoodsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              UserProfileEntity(_tmpId,_tmpName,_tmpCalorieTarget,_tmpProteinTarget,_tmpCarbTarget,_tmpFatTarget,_tmpMealsPerDay,_tmpGroceryDaysPerWeek,_tmpTrainingDaysPerWeek,_tmpWeightKg,_tmpPreferredFoodsJson,_tmpAvoidedFoodsJson,_tmpCreatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(): Flow<UserProfileEntity?> {
    val _sql: String = "SELECT * FROM user_profile WHERE id = 0 LIMIT 1"
    // The flow is tied to user_profile only. Each change to that table re-runs the query and emits
    // the profile, or null once the row is gone.
    return createFlow(__db, false, arrayOf("user_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCalorieTarget: Int = getColumnIndexOrThrow(_stmt, "calorieTarget")
        val _columnIndexOfProteinTarget: Int = getColumnIndexOrThrow(_stmt, "proteinTarget")
        val _columnIndexOfCarbTarget: Int = getColumnIndexOrThrow(_stmt, "carbTarget")
        val _columnIndexOfFatTarget: Int = getColumnIndexOrThrow(_stmt, "fatTarget")
        val _columnIndexOfMealsPerDay: Int = getColumnIndexOrThrow(_stmt, "mealsPerDay")
        val _columnIndexOfGroceryDaysPerWeek: Int = getColumnIndexOrThrow(_stmt, "groceryDaysPerWeek")
        val _columnIndexOfTrainingDaysPerWeek: Int = getColumnIndexOrThrow(_stmt, "trainingDaysPerWeek")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfPreferredFoodsJson: Int = getColumnIndexOrThrow(_stmt, "preferredFoodsJson")
        val _columnIndexOfAvoidedFoodsJson: Int = getColumnIndexOrThrow(_stmt, "avoidedFoodsJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCalorieTarget: Double
          _tmpCalorieTarget = _stmt.getDouble(_columnIndexOfCalorieTarget)
          val _tmpProteinTarget: Double
          _tmpProteinTarget = _stmt.getDouble(_columnIndexOfProteinTarget)
          val _tmpCarbTarget: Double
          _tmpCarbTarget = _stmt.getDouble(_columnIndexOfCarbTarget)
          val _tmpFatTarget: Double
          _tmpFatTarget = _stmt.getDouble(_columnIndexOfFatTarget)
          val _tmpMealsPerDay: Int
          _tmpMealsPerDay = _stmt.getLong(_columnIndexOfMealsPerDay).toInt()
          val _tmpGroceryDaysPerWeek: Int
          _tmpGroceryDaysPerWeek = _stmt.getLong(_columnIndexOfGroceryDaysPerWeek).toInt()
          val _tmpTrainingDaysPerWeek: Int
          _tmpTrainingDaysPerWeek = _stmt.getLong(_columnIndexOfTrainingDaysPerWeek).toInt()
          val _tmpWeightKg: Double
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
          val _tmpPreferredFoodsJson: String
          _tmpPreferredFoodsJson = _stmt.getText(_columnIndexOfPreferredFoodsJson)
          val _tmpAvoidedFoodsJson: String
          _tmpAvoidedFoodsJson = _stmt.getText(_columnIndexOfAvoidedFoodsJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              UserProfileEntity(_tmpId,_tmpName,_tmpCalorieTarget,_tmpProteinTarget,_tmpCarbTarget,_tmpFatTarget,_tmpMealsPerDay,_tmpGroceryDaysPerWeek,_tmpTrainingDaysPerWeek,_tmpWeightKg,_tmpPreferredFoodsJson,_tmpAvoidedFoodsJson,_tmpCreatedAt)
        } else {
          _result = null
        }
        // The label returns the profile from the createFlow block while the finally still closes
        // the statement.
        return@createFlow _result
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
