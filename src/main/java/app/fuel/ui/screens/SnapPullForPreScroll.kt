/*
 * Snaps the pull animation straight to the resisted distance of a raw pull that the caller passes
 * in.
 */
package app.fuel.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapPullForPreScroll(
    pull: Animatable<Float, AnimationVector1D>,
    newRaw: Float,
    freePx: Float,
) {
    pull.snapTo(resistedPullDistance(newRaw, freePx))
}
