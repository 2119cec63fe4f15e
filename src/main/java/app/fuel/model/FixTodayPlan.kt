/*
 * Pairs current and target macros with a suggested meal; projected adds that meal's macros to
 * current.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class FixTodayPlan(
    val current: MacroSummary,
    val target: MacroSummary,
    val suggestedMeal: PlannedMeal,
    val rationale: String
) {
    val projected: MacroSummary get() = current.plus(suggestedMeal.macros)
}
