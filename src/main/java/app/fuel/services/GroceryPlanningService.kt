/*
 * Contract that synchronously derives a grocery list from a meal plan result.
 */
package app.fuel.services

import app.fuel.model.GroceryListResult
import app.fuel.model.MealPlanResult

interface GroceryPlanningService {
    fun groceryList(plan: MealPlanResult): GroceryListResult
}
