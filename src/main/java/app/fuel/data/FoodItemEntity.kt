/*
 * Room row for one food item within a meal. Its mealId must match an existing meal id, and
 * deleting that meal cascades to its items. The mealId index serves lookups by meal and those
 * cascades.
 */
package app.fuel.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "food_items",
    foreignKeys = [ForeignKey(
        entity = MealEntity::class,
        parentColumns = ["id"],
        childColumns = ["mealId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("mealId")],
)
data class FoodItemEntity(
    @PrimaryKey val id: String,
    val mealId: String,
    val name: String,
    val quantity: Double,
    val unit: String,
    val calories: Double,
    val protein: Double,
    val carbs: Double,
    val fat: Double,
    val matchedKey: String?,
)
