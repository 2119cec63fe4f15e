/*
 * Supplies shared tween and spring specs, and derives each spring's stiffness from a response
 * period rather than a raw constant.
 */
package app.fuel.ui.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/** Specifiche di animazione condivise. */
object Motion {
    fun <T> smooth(): TweenSpec<T> = tween(280, easing = FastOutSlowInEasing)
    fun <T> bouncy(): SpringSpec<T> = SpringSpec(dampingRatio = 0.68f, stiffness = stiffness(0.5f))
    fun <T> reveal(): SpringSpec<T> = SpringSpec(dampingRatio = 0.75f, stiffness = stiffness(0.55f))
    fun <T> snappy(): SpringSpec<T> = SpringSpec(dampingRatio = 0.78f, stiffness = stiffness(0.32f))
    fun <T> spring(): SpringSpec<T> = SpringSpec(dampingRatio = 0.82f, stiffness = stiffness(0.42f))

    // Rigidità della molla dal periodo di risposta: (2π / seconds)²
    private fun stiffness(seconds: Float): Float {
        // With unit mass, a 0.5 s period gives omega ≈ 12.57 rad/s and stiffness ≈ 158, so shorter
        // periods give stiffer springs.
        val omega = (2 * Math.PI / seconds).toFloat()
        return omega * omega
    }
}
