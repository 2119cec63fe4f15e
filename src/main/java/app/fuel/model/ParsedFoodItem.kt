/*
 * A serializable parsed food entry carrying its own macro values, which it groups into a
 * MacroSummary and turns into a display label for its quantity.
 */
package app.fuel.model

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class ParsedFoodItem(
    val id: String = randomUUID(),
    val name: String,
    val quantity: Double,
    val unit: String,
    val calories: Double,
    val protein: Double,
    val carbs: Double,
    val fat: Double,
    val matchedKey: String? = null,
) {
    val macros: MacroSummary
        get() = MacroSummary(calories, protein, carbs, fat)

    // Countable units keep one decimal when fractional; all other units show a whole number.
    val quantityLabel: String
        get() {
            val rounded = quantity.roundedHalfAwayFromZero()
            if (unit != "unità" && unit != "porzione" && unit != "cucchiaio" && unit != "cucchiaino" && unit != "fetta") {
                return "${rounded.toInt()} $unit"
            }
            // Exact comparison with the rounded value: 2.0 prints "2", while 1.5 prints "1.5",
            // using Locale.US so the separator is always a dot.
            val value = if (quantity == rounded) {
                rounded.toInt().toString()
            } else {
                String.format(Locale.US, "%.1f", quantity)
            }
            return "$value $unit"
        }
}
