/*
 * Suspending wrapper that toggles one grocery entry in the store by id.
 */
package app.fuel.ui.screens

import app.fuel.store.AppStore

internal suspend fun toggleGrocery(store: AppStore, id: String) {
    store.toggleGrocery(id)
}
