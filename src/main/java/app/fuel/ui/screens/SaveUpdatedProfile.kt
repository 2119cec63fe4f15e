/*
 * Suspending wrapper that saves an edited user profile through the store.
 */
package app.fuel.ui.screens

import app.fuel.model.UserProfile
import app.fuel.store.AppStore

internal suspend fun saveUpdatedProfile(store: AppStore, updated: UserProfile) {
    store.saveProfile(updated)
}
