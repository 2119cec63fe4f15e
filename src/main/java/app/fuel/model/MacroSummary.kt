/*
 * Holds calorie and macronutrient totals as an immutable serializable value that is summed with
 * plus and scaled with times; stored calories may differ from derivedCalories.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

/**
 * Totale nutrizionale di un pasto o di una giornata.
 */
@Serializable
data class MacroSummary(
    val calories: Double = 0.0,
    val protein: Double = 0.0,
    val carbs: Double = 0.0,
    val fat: Double = 0.0,
) {
    /** Kcal ricalcolate dai macro (4·P + 4·C + 9·G). */
    val derivedCalories: Double get() = 4 * protein + 4 * carbs + 9 * fat

    operator fun plus(other: MacroSummary) = MacroSummary(
        calories + other.calories,
        protein + other.protein,
        carbs + other.carbs,
        fat + other.fat,
    )

    /**
     * Scales all four fields by k, e.g. protein 20 times 0.5 gives 10.
     */
    operator fun times(k: Double) = MacroSummary(calories * k, protein * k, carbs * k, fat * k)

    fun valueFor(macro: Macro): Double = when (macro) {
        Macro.CALORIES -> calories
        Macro.PROTEIN -> protein
        Macro.CARBS -> carbs
        Macro.FAT -> fat
    }

    companion object {
        /**
         * All fields are zero, so this is the identity for plus when folding totals.
         */
        val zero = MacroSummary()
    }
}
