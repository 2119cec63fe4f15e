package app.fuel.model

/** A logged (or planned) meal. */
data class Meal(
    val id: String,
    val name: String,
    val mealType: MealType,
    val loggedAt: Long,
    val confidence: Confidence,
    val imageSeed: Int,
    val note: String,
    val isPlanned: Boolean,
    val items: List<FoodItemD>,
) {
    /**
     * Recomputed on each access from items; empty items gives MacroSummary.zero.
     */
    val macros: MacroSummary get() = items.fold(MacroSummary.zero) { acc, i -> acc + i.macros }
}
