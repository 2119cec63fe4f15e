package app.fuel.services

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Halves round away from zero: 2.5 becomes 3, -2.5 becomes -3.
 */
internal fun roundedAwayFromZero(x: Double): Double =
    if (x >= 0.0) floor(x + 0.5) else ceil(x - 0.5)

/**
 * Uses Locale.ROOT so the result does not depend on the device locale.
 */
val String.capitalizedFirst: String
    get() = if (isEmpty()) this else substring(0, 1).uppercase(Locale.ROOT) + substring(1)

val String.lowercasedFirst: String
    get() = if (isEmpty()) this else substring(0, 1).lowercase(Locale.ROOT) + substring(1)
