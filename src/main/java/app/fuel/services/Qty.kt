package app.fuel.services

/**
 * A portion expressed against a registry food.
 *
 * `halfModifier` marks a half portion.
 */
data class Qty(
    var amount: Double,
    val unit: QtyUnit,
    val halfModifier: Boolean = false
)
