package app.fuel.ui.screens

import app.fuel.store.AppStore

/** Clear the whole chat. */
private class ClearChatAction(
    private val store: AppStore,
) {
    /**
     * Suspends until the store finishes clearing, so callers should run it from a coroutine.
     */
    suspend operator fun invoke() = store.clearChat()
}
