/*
 * A serializable plan day whose macro totals are summed from its meals and whose title counts days
 * from one.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanDay(
    val id: String = randomUUID(),
    val dayIndex: Int,
    val meals: List<PlannedMeal>,
) {
    val macros: MacroSummary
        get() = meals.fold(MacroSummary.zero) { total, meal -> total + meal.macros }

    val title: String
        get() = "Giorno ${dayIndex + 1}"
}
