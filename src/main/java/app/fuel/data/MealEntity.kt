/*
 * Room row for one meal without its food items; meal type and confidence are raw text read back
 * through fromRaw.
 */
package app.fuel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "meals")
data class MealEntity(
    @PrimaryKey val id: String,
    val name: String,
    val mealTypeRaw: String,
    val loggedAt: Long,
    val confidenceRaw: String,
    val imageSeed: Int,
    val note: String,
    val isPlanned: Boolean,
)
