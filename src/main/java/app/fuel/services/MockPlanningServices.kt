/*
 * Key sets that pick which foods each daily scaling pass resizes, plus rounding and clamping
 * helpers.
 */
package app.fuel.services

import kotlin.math.ceil
import kotlin.math.floor

internal val proteinKeys = setOf(
    "pollo", "tacchino", "salmone", "tonno", "manzo", "uova", "whey",
    "fiocchi_latte", "yogurt_greco", "gamberi", "prosciutto"
)

internal val carbKeys = setOf(
    "riso", "pasta", "patate", "avena", "pane", "banana", "miele", "mela"
)

/**
 * Halves round away from zero: 2.5 gives 3.0 and -2.5 gives -3.0.
 */
internal fun Double.roundedHalfUp(): Double = if (this >= 0) floor(this + 0.5) else ceil(this - 0.5)

fun clamp(x: Double, lo: Double, hi: Double) = minOf(maxOf(x, lo), hi)
