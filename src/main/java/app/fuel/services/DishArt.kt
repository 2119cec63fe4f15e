package app.fuel.services

import app.fuel.model.MealType

/** Picks a single representative emoji to dominate a dish's placeholder art. */
object DishArt {

    /**
     * Keys with no database definition are skipped, and the highest protein per 100 g wins. If no
     * key resolves, the meal type decides the emoji.
     */
    fun focusEmoji(forKeys: List<String>, fallbackType: MealType): String =
        forKeys.mapNotNull { NutritionDatabase.definition(it) }
            .maxByOrNull { it.macrosPer100.protein }
            ?.emoji
            ?: when (fallbackType) {
                MealType.BREAKFAST -> "🥣"
                MealType.LUNCH -> "🍝"
                MealType.DINNER -> "🍽️"
                MealType.SNACK -> "🥤"
            }
}
