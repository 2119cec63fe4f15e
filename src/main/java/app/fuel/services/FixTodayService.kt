package app.fuel.services

import app.fuel.model.FixTodayPlan
import app.fuel.model.MacroSummary

/**
 * Looks at what's left today (the current totals vs. the target) and proposes
 * additions to close the gap.
 */
interface FixTodayService {
    /**
     * Propose a [FixTodayPlan] that closes the [current] → [target] gap, using
     * [context] for the request.
     */
    suspend fun suggestFix(
        current: MacroSummary,
        target: MacroSummary,
        context: ParseContext
    ): FixTodayPlan
}
