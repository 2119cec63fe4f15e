/*
 * Serializable meal plan whose computed property averages macros across its days.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class MealPlanResult(
    val days: List<PlanDay>,
    val grocery: GroceryListResult,
    val prepInstructions: List<String>,
    val storageInstructions: List<String>,
) {
    val dailyMacros: MacroSummary
        get() {
            if (days.isEmpty()) return MacroSummary.zero
            val total = days.fold(MacroSummary.zero) { acc, day -> acc + day.macros }
            // Averages by multiplying by 1/days.size, so two days give the total times 0.5.
            return total * (1.0 / days.size.toDouble())
        }
}
