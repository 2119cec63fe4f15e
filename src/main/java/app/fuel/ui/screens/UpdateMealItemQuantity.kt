/*
 * Writes a new quantity for a meal item to the store, keyed by the item's id.
 */
package app.fuel.ui.screens

import app.fuel.model.FoodItemD
import app.fuel.store.AppStore

internal suspend fun updateMealItemQuantity(store: AppStore, item: FoodItemD, next: Double) {
    store.updateItemQuantity(item.id, next)
}
