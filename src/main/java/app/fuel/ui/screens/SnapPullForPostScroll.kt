/*
 * Snaps the pull animation, with no animated transition, to the resisted form of the raw pull held
 * in state.
 */
package app.fuel.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

internal suspend fun snapPullForPostScroll(
    pull: Animatable<Float, AnimationVector1D>,
    rawPull: MutableFloatState,
    freePx: Float,
) {
    // The raw value is read when this runs, so it includes earlier writes to the state.
    pull.snapTo(resistedPullDistance(rawPull.floatValue, freePx))
}
