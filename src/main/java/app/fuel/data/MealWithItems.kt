package app.fuel.data

import androidx.room.Embedded
import androidx.room.Relation

/** Un pasto con sus items, para ser leído de la base de datos. */
data class MealWithItems(
    @Embedded val meal: MealEntity,
    @Relation(parentColumn = "id", entityColumn = "mealId")
    val items: List<FoodItemEntity>,
)
