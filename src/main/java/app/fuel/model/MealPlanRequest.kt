package app.fuel.model

import kotlinx.serialization.Serializable

/** Parameters for generating a meal plan. */
@Serializable
data class MealPlanRequest(
    val calorieTarget: Double,
    val proteinTarget: Double,
    val mealsPerDay: Int,
    val days: Int,
    val preferredFoods: List<String>,
    val avoidedFoods: List<String>,
    val trainingDaysPerWeek: Int,
)
