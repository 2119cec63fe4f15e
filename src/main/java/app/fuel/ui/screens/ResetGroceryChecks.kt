/*
 * Suspending wrapper that passes a grocery-check reset straight to the store.
 */
package app.fuel.ui.screens

import app.fuel.store.AppStore

internal suspend fun resetGroceryChecks(store: AppStore) {
    store.resetGroceryChecks()
}
