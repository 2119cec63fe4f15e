/*
 * Suspending contract that produces a meal plan result from a meal plan request.
 */
package app.fuel.services

import app.fuel.model.MealPlanRequest
import app.fuel.model.MealPlanResult

interface MealPlanningService {
    suspend fun generatePlan(request: MealPlanRequest): MealPlanResult
}
