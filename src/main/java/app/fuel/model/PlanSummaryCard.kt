/*
 * Serializable record of plan counts, average macros and top items, with no logic.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class PlanSummaryCard(
    val days: Int,
    val mealsPerDay: Int,
    val avgMacros: MacroSummary,
    val topItems: List<String>,
    val groceryCount: Int,
)
