package app.fuel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_profile")
data class UserProfileEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val calorieTarget: Double,
    val proteinTarget: Double,
    val carbTarget: Double,
    val fatTarget: Double,
    val mealsPerDay: Int,
    val groceryDaysPerWeek: Int,
    val trainingDaysPerWeek: Int,
    val weightKg: Double,
    val preferredFoodsJson: String,
    val avoidedFoodsJson: String,
    val createdAt: Long,
)
