/*
 * Suggests a dinner that closes the day's protein and calorie gap. suggestFix waits briefly and
 * then delegates to suggestSync. suggestSync looks up four foods in NutritionDatabase, sizes
 * chicken from the protein gap and potatoes from the calories left after fixed zucchini and oil,
 * and builds each item through makeItem. The plan pairs that meal with a rationale comparing
 * current and projected totals.
 */
package app.fuel.services

import app.fuel.model.FixTodayPlan
import app.fuel.model.MacroSummary
import app.fuel.model.MealType
import app.fuel.model.ParsedFoodItem
import app.fuel.model.PlannedMeal

import kotlinx.coroutines.delay

/**
 * AI FIX TODAY. Sizes a small Italian dinner that closes the protein and calorie gap.
 */
class MockFixTodayService : FixTodayService {

    override suspend fun suggestFix(
        current: MacroSummary,
        target: MacroSummary,
        context: ParseContext,
    ): FixTodayPlan {
        // The delay is artificial; the returned plan is the same as calling suggestSync directly.
        delay(500)
        return suggestSync(current, target, context)
    }

    companion object {
        fun suggestSync(
            current: MacroSummary,
            target: MacroSummary,
            context: ParseContext,
        ): FixTodayPlan {
            // Gaps are floored at 0, so a day already over target still gets the minimum portions
            // set by the clamps below.
            val proteinGap = maxOf(target.protein - current.protein, 0.0)
            val calorieGap = maxOf(target.calories - current.calories, 0.0)

            // Chicken sized for the protein gap (0.23 g protein per gram), potatoes fill the
            // remaining calories, plus fixed zucchini and a little oil.
            val chicken = NutritionDatabase.definition("pollo")
            val potato = NutritionDatabase.definition("patate")
            val zucchini = NutritionDatabase.definition("zucchine")
            val oil = NutritionDatabase.definition("olio_evo")
            // If any of the four keys is missing, returns a dinner with no items and an empty
            // rationale instead of failing.
            if (chicken == null || potato == null || zucchini == null || oil == null) {
                return FixTodayPlan(
                    current = current,
                    target = target,
                    suggestedMeal = PlannedMeal(
                        name = "Cena di recupero",
                        mealType = MealType.DINNER,
                        items = emptyList(),
                        prepNote = "",
                        imageSeed = 1,
                    ),
                    rationale = "",
                )
            }

            // For example, a 46 g protein gap gives 200 g of chicken. A zero gap still gives 80 g,
            // and 320 g is the cap.
            val chickenGrams = clamp(proteinGap / 0.23, 80.0, 320.0)
            val chickenCal = (chicken.macrosPer100 * (chickenGrams / 100.0)).calories
            val zucchiniCal = zucchini.macrosPer100.calories * 150.0 / 100.0
            val oilCal = oil.macrosPer100.calories * 10.0 / 100.0
            // Calories left for potatoes after chicken, zucchini and oil, never below zero.
            val remaining = maxOf(calorieGap - chickenCal - (zucchiniCal + oilCal), 0.0)
            // Divides the leftover kcal by 0.77 to get potato grams, clamped to 120–400 g. For
            // example, 385 kcal left gives 500 g, which is capped at 400.
            val potatoGrams = clamp(remaining / 0.77, 120.0, 400.0)

            val items = listOf(
                makeItem(chicken, chickenGrams, "g"),
                makeItem(potato, potatoGrams, "g"),
                makeItem(zucchini, 150.0, "g"),
                makeItem(oil, 10.0, "cucchiaio"),
            )

            val meal = PlannedMeal(
                name = "Pollo, patate e zucchine",
                mealType = MealType.DINNER,
                items = items,
                prepNote = "Pollo alla piastra, patate al forno, zucchine saltate, filo d'olio.",
                imageSeed = MockFoodParsingService.seed("fix-pollo-patate"),
            )

            // Projected day total after this meal, used only in the summary text.
            val resulting = current + meal.macros
            val summary =
                "Sei a ${current.protein.toInt()}g di proteine e ${current.calories.toInt()} kcal. " +
                    "Questa cena ti porta a circa ${resulting.protein.toInt()}g proteine e ${resulting.calories.toInt()} kcal — " +
                    "chiude il gap senza esagerare con i grassi."
            return FixTodayPlan(current, target, meal, summary)
        }

        private fun makeItem(
            def: FoodDefinition,
            amount: Double,
            unit: String,
        ): ParsedFoodItem {
            // Macros always come from the raw amount treated as grams, whatever unit is displayed.
            val macros = def.macrosPer100 * (amount / 100.0)
            val displayQty: Double = when (unit) {
                "cucchiaio" -> {
                    // The spoon count uses the food's grams per unit, or 10 g if it has none, and
                    // is at least 1. For example, 10 g of oil at 10 g per unit shows as 1.
                    val per = def.gramsPerUnit ?: 10.0
                    maxOf(1.0, (amount / per).roundedHalfUp())
                }
                else -> 5.0 * (amount / 5.0).roundedHalfUp()
            }
            return ParsedFoodItem(
                name = def.displayName,
                quantity = displayQty,
                unit = unit,
                calories = round1(macros.calories),
                protein = round1(macros.protein),
                carbs = round1(macros.carbs),
                fat = round1(macros.fat),
                matchedKey = def.key,
            )
        }

        /**
         * Rounds to one decimal, so 12.34 becomes 12.3.
         */
        private fun round1(x: Double): Double = (x * 10.0).roundedHalfUp() / 10.0
    }
}
