/*
 * Converts logged, AI-parsed and planned meals into one display model so UI code can render them
 * alike. Each `from` overload copies the common fields and collects matched keys from the items.
 * The getters rebuild the emoji and the ingredient line on every read.
 */
package app.fuel.ui.components

import app.fuel.model.AIParsedMeal
import app.fuel.model.Confidence
import app.fuel.model.MacroSummary
import app.fuel.model.Meal
import app.fuel.model.MealType
import app.fuel.model.ParsedFoodItem
import app.fuel.model.PlannedMeal
import app.fuel.model.randomUUID
import app.fuel.services.DishArt

data class MealDisplay(
    val id: String = randomUUID(),
    val name: String,
    val type: MealType,
    val macros: MacroSummary,
    val confidence: Confidence,
    val imageSeed: Int,
    val itemKeys: List<String>,
    val items: List<ParsedFoodItem>,
) {
    /**
     * Recomputed on each access, not cached; items without a matchedKey contribute nothing here.
     */
    val focusEmoji: String get() = DishArt.focusEmoji(itemKeys, type)
    val ingredientSummary: String get() = items.joinToString(" · ") { it.name }

    companion object {
        /**
         * Items lacking a matchedKey are dropped from itemKeys but kept in items, so the two lists
         * need not line up by index.
         */
        fun from(meal: Meal) = MealDisplay(
            id = meal.id,
            name = meal.name,
            type = meal.mealType,
            macros = meal.macros,
            confidence = meal.confidence,
            imageSeed = meal.imageSeed,
            itemKeys = meal.items.mapNotNull { it.matchedKey },
            items = meal.items.map { it.asParsed },
        )
        fun from(parsed: AIParsedMeal) = MealDisplay(
            id = parsed.id,
            name = parsed.mealName,
            type = parsed.mealType,
            macros = parsed.macros,
            confidence = parsed.confidence,
            imageSeed = parsed.imageSeed,
            itemKeys = parsed.items.mapNotNull { it.matchedKey },
            items = parsed.items,
        )
        /**
         * PlannedMeal supplies no confidence of its own here, so the caller picks it, HIGH by
         * default.
         */
        fun from(planned: PlannedMeal, confidence: Confidence = Confidence.HIGH) = MealDisplay(
            id = planned.id,
            name = planned.name,
            type = planned.mealType,
            macros = planned.macros,
            confidence = confidence,
            imageSeed = planned.imageSeed,
            itemKeys = planned.items.mapNotNull { it.matchedKey },
            items = planned.items,
        )
    }
}
