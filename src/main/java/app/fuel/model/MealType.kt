/*
 * Lists meal types with serial names, labels and default hours, and resolves a type from a raw
 * string or from an hour; unmatched input, including hours 15 to 17, yields SNACK.
 */
package app.fuel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MealType(val raw: String, val label: String, val defaultHour: Int) {
    @SerialName("breakfast") BREAKFAST("breakfast", "Colazione", 8),
    @SerialName("lunch") LUNCH("lunch", "Pranzo", 13),
    @SerialName("dinner") DINNER("dinner", "Cena", 20),
    @SerialName("snack") SNACK("snack", "Spuntino", 16);

    companion object {
        /**
         * Compares against raw, not label or enum name.
         */
        fun fromRaw(raw: String?): MealType =
            entries.firstOrNull { it.raw == raw } ?: SNACK

        /** Inferisce il tipo pasto dall'ora del giorno. */
        fun infer(forHour: Int): MealType = when (forHour) {
            in 5..10 -> BREAKFAST
            in 11..14 -> LUNCH
            in 18..22 -> DINNER
            else -> SNACK
        }
    }
}
