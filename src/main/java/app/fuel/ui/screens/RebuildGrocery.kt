/*
 * Rebuilds the store's grocery data from the grocery field of a meal plan.
 */
package app.fuel.ui.screens

import app.fuel.model.MealPlanResult
import app.fuel.store.AppStore

internal suspend fun rebuildGrocery(store: AppStore, plan: MealPlanResult) {
    store.rebuildGrocery(plan.grocery)
}
