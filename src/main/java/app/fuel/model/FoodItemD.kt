/*
 * Food item with fixed nutrient totals, exposed as a MacroSummary or converted to a
 * ParsedFoodItem.
 */
package app.fuel.model

data class FoodItemD(
    val id: String,
    val name: String,
    val quantity: Double,
    val unit: String,
    val calories: Double,
    val protein: Double,
    val carbs: Double,
    val fat: Double,
    val matchedKey: String?
) {
    val macros: MacroSummary get() = MacroSummary(calories, protein, carbs, fat)
    /**
     * Copies every field except id, which is not passed to ParsedFoodItem here.
     */
    val asParsed: ParsedFoodItem
        get() = ParsedFoodItem(
            name = name, quantity = quantity, unit = unit,
            calories = calories, protein = protein, carbs = carbs, fat = fat, matchedKey = matchedKey
        )
}
