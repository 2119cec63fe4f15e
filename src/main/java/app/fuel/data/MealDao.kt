/*
 * Room access to meals: a live, newest-first stream of meals with their items, a meal and its
 * items inserted together, deletion by id, and reading and updating a single food item.
 */
package app.fuel.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MealDao {
    @Transaction
    @Query("SELECT * FROM meals ORDER BY loggedAt DESC")
    fun observeAll(): Flow<List<MealWithItems>>

    /**
     * REPLACE makes saving an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMealRow(meal: MealEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItems(items: List<FoodItemEntity>)

    /**
     * Both inserts form one unit, so if the items insert throws, the meal row is rolled back too.
     */
    @Transaction
    suspend fun insertMeal(meal: MealEntity, items: List<FoodItemEntity>) {
        insertMealRow(meal)
        insertItems(items)
    }

    @Query("DELETE FROM meals WHERE id = :id")
    suspend fun deleteMeal(id: String)

    @Query("SELECT * FROM food_items WHERE id = :id")
    suspend fun getItem(id: String): FoodItemEntity?

    @Update
    suspend fun updateItem(item: FoodItemEntity)
}
