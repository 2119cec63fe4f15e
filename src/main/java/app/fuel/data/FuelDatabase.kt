/*
 * Room database over six entity tables at schema version 9, with schema export turned off. Each
 * abstract accessor returns the DAO for one area of data, and Room supplies the implementations.
 */
package app.fuel.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        UserProfileEntity::class,
        MealEntity::class,
        FoodItemEntity::class,
        StoredPlanEntity::class,
        GroceryItemEntity::class,
        ChatMessageEntity::class,
    ],
    version = 9,
    exportSchema = false,
)
abstract class FuelDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
    abstract fun mealDao(): MealDao
    abstract fun planDao(): PlanDao
    abstract fun groceryDao(): GroceryDao
    abstract fun chatDao(): ChatDao
}
