/*
 * Waits 550 ms, then deletes the meal from the store.
 */
package app.fuel.ui.screens

import app.fuel.store.AppStore
import kotlinx.coroutines.delay

internal suspend fun deleteMealAfterDelay(store: AppStore, mealId: String) {
    // If the calling coroutine is cancelled during this wait, the delete never runs.
    delay(550)
    store.deleteMeal(mealId)
}
