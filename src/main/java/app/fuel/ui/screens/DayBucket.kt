/*
 * Holds one day's meals; total folds their macros from MacroSummary.zero and is recomputed on each
 * read.
 */
package app.fuel.ui.screens

import app.fuel.model.MacroSummary
import app.fuel.model.Meal

internal data class DayBucket(
    val day: Long,
    val meals: List<Meal>,
) {
    val total: MacroSummary get() = meals.fold(MacroSummary.zero) { acc, meal -> acc + meal.macros }
}
