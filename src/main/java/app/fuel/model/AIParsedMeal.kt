/*
 * Serializable meal split into parsed food items, with a confidence and an optional clarification
 * request.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class AIParsedMeal(
    val id: String = randomUUID(),
    val mealName: String,
    val mealType: MealType,
    val items: List<ParsedFoodItem>,
    val confidence: Confidence,
    val needsClarification: Boolean = false,
    val clarification: String? = null,
    val imageSeed: Int,
) {
    /**
     * Summed anew on each read by folding item macros onto zero, so an empty item list yields
     * zero.
     */
    val macros: MacroSummary get() = items.fold(MacroSummary.zero) { acc, i -> acc + i.macros }
}
