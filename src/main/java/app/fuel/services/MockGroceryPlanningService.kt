/*
 * Builds a shopping list from a meal plan. It walks every item of every meal and adds up grams per
 * matched nutrition key, keeping the order in which keys first appear. Each total then becomes one
 * line: whole units rounded up for foods bought by the unit, otherwise grams rounded up to the
 * next 10. Lines are grouped by section, and sections come out in enum declaration order with
 * their lines sorted by name.
 */
package app.fuel.services

import app.fuel.model.GroceryLine
import app.fuel.model.GroceryListResult
import app.fuel.model.GrocerySection
import app.fuel.model.GrocerySectionGroup
import app.fuel.model.MealPlanResult
import kotlin.math.ceil

class MockGroceryPlanningService : GroceryPlanningService {

    override fun groceryList(plan: MealPlanResult): GroceryListResult {
        // Aggregate grams per matched nutrition key
        val totals = linkedMapOf<String, Double>()
        for (day in plan.days) {
            for (meal in day.meals) {
                for (item in meal.items) {
                    // Items with no matched key or no database definition add nothing to the list.
                    val key = item.matchedKey ?: continue
                    val def = NutritionDatabase.definition(key) ?: continue
                    // "g" and "ml" quantities are taken as grams one to one; any other unit goes
                    // through the definition's own conversion.
                    val grams = when (item.unit) {
                        "g", "ml" -> item.quantity
                        else -> def.grams(item.quantity)
                    }
                    totals[key] = (totals[key] ?: 0.0) + grams
                }
            }
        }

        val grouped = linkedMapOf<GrocerySection, MutableList<GroceryLine>>()
        for ((key, totalGrams) in totals) {
            val def = NutritionDatabase.definition(key) ?: continue
            val gramsPerUnit = def.gramsPerUnit
            val line = if (def.groceryUnit == "unità" && gramsPerUnit != null) {
                // Partial units round up, e.g. 250 g at 120 g per unit gives ceil(2.08) = 3 units.
                GroceryLine(name = def.displayName, quantity = ceil(totalGrams / gramsPerUnit), unit = "unità", section = def.section)
            } else {
                // Rounds up to the next 10, e.g. 143 g gives ceil(14.3) * 10 = 150.
                val rounded = ceil(totalGrams / 10.0) * 10.0
                GroceryLine(name = def.displayName, quantity = rounded, unit = def.groceryUnit, section = def.section)
            }
            grouped.getOrPut(def.section) { mutableListOf() }.add(line)
        }

        // Sections with no lines are left out.
        val sections = GrocerySection.entries.mapNotNull { sec ->
            grouped[sec]?.takeIf { it.isNotEmpty() }?.let { lines ->
                GrocerySectionGroup(section = sec, lines = lines.sortedBy { it.name })
            }
        }
        return GroceryListResult(sections)
    }
}
