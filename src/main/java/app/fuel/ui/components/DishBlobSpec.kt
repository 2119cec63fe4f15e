/*
 * Immutable value of position, scale and color index, compared by value.
 */
package app.fuel.ui.components

data class DishBlobSpec(
    val cx: Float,
    val cy: Float,
    val scale: Float,
    val colorIndex: Int,
)
