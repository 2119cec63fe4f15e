/*
 * Shared UUID and rounding helpers.
 */
package app.fuel.model

import java.util.UUID

fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * Ties round outward: 2.5 gives 3, -2.5 gives -3.
 */
internal fun Double.roundedHalfAwayFromZero(): Double =
    if (this >= 0) kotlin.math.floor(this + 0.5) else kotlin.math.ceil(this - 0.5)
