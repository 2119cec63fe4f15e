/*
 * Defines a suspending reply to a message, given current and target macros.
 */
package app.fuel.services

import app.fuel.model.MacroSummary

interface AssistantService {
    suspend fun answer(message: String, current: MacroSummary, target: MacroSummary): String
}
