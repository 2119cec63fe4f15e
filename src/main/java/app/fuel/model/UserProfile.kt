/*
 * Holds one user's name, daily macro targets, meal, grocery and training frequencies, body weight
 * and food preferences, each with a default. createdAt defaults to the clock time when the
 * instance is built.
 */
package app.fuel.model

data class UserProfile(
    val name: String = "Atleta",
    val calorieTarget: Double = 2600.0,
    val proteinTarget: Double = 170.0,
    val carbTarget: Double = 270.0,
    val fatTarget: Double = 75.0,
    val mealsPerDay: Int = 4,
    val groceryDaysPerWeek: Int = 2,
    val trainingDaysPerWeek: Int = 5,
    val weightKg: Double = 80.0,
    val preferredFoods: List<String> = emptyList(),
    val avoidedFoods: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Builds a new MacroSummary on every read, passing calories, protein, carbs and fat by
     * position in that order.
     */
    val targetMacros: MacroSummary
        get() = MacroSummary(
            calorieTarget,
            proteinTarget,
            carbTarget,
            fatTarget
        )
}
