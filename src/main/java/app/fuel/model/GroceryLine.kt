/*
 * Serializable grocery line whose quantityLabel turns quantity and unit into display text.
 */
package app.fuel.model

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class GroceryLine(
    val id: String = randomUUID(),
    val name: String,
    val quantity: Double,
    val unit: String,
    val section: GrocerySection,
) {
    val quantityLabel: String
        get() {
            // Example: "unità" always gives a whole count with "pz"; 1500 g gives "1.5 kg", while
            // 999 g gives a whole-gram label; Locale.US keeps the decimal point a dot.
            return if (unit == "unità") {
                "${quantity.roundedHalfAwayFromZero().toInt()} pz"
            } else if (quantity >= 1000 && unit == "g") {
                // Large gram amounts are shown in kilograms
                String.format(Locale.US, "%.1f kg", quantity / 1000)
            } else {
                "${quantity.roundedHalfAwayFromZero().toInt()} $unit"
            }
        }
}
