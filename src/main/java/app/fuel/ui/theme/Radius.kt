/*
 * Defines the fixed corner radius sizes, in dp, for the theme.
 */
package app.fuel.ui.theme

import androidx.compose.ui.unit.dp

/** Raggi degli angoli: 12 / 18 / 24 / 30. */
object Radius {
    val S = 12.dp
    val M = 18.dp
    val L = 24.dp
    val XL = 30.dp
}
