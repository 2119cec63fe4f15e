package app.fuel.model

import java.util.UUID

fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * Halves round away from zero: 2.5 gives 3.0 and -2.5 gives -3.0.
 */
internal fun roundedHalfAwayFromZero(x: Double): Double =
    if (x >= 0) kotlin.math.floor(x + 0.5) else kotlin.math.ceil(x - 0.5)
