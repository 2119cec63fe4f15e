package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class PlannedMeal(
    val id: String = randomUUID(),
    val name: String,
    val mealType: MealType,
    val items: List<ParsedFoodItem>,
    val prepNote: String,
    val imageSeed: Int,
) {
    /**
     * Recomputed on every read and never serialized; an empty item list yields MacroSummary.zero.
     */
    val macros: MacroSummary get() = items.fold(MacroSummary.zero) { acc, it -> acc + it.macros }
}
