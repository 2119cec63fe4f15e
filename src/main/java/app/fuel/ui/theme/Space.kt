/*
 * Defines the spacing scale in dp, where every step is a multiple of four.
 */
package app.fuel.ui.theme

import androidx.compose.ui.unit.dp

/** Scala spaziatura in dp. */
object Space {
    val XS = 4.dp
    val S = 8.dp
    val M = 12.dp
    val L = 16.dp
    val XL = 20.dp
    val XXL = 24.dp
    val XXXL = 32.dp
}
