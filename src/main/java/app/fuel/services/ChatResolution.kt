package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageKind
import app.fuel.model.MealPlanResult

/**
 * Outcome of routing one user message: the assistant's text plus, when present,
 * a confirmable meal card and/or a structured plan result.
 */
data class ChatResolution(
    val assistantText: String,
    val card: ChatCardPayload?,
    val kind: ChatMessageKind,

    val mealToLog: AIParsedMeal?,
    val planResult: MealPlanResult? = null,

    /** Plan-builder inputs that accompany a plan result. */
    val planDays: Int? = null,
    val planMealsPerDay: Int? = null,
)
