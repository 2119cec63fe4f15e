/*
 * Pointer handler that takes in every tap on the surface it is attached to and does nothing with
 * it.
 */
package app.fuel.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Stateless singleton, so the same instance serves every pointerInput use.
 */
internal object MealDetailTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { /* Absorb taps so background back taps do not pass through. */ })
    }
}
