/*
 * Contract that turns free-text meal descriptions into a parsed meal, using a parse context.
 */
package app.fuel.services

import app.fuel.model.AIParsedMeal

interface FoodParsingService {
    suspend fun parse(text: String, context: ParseContext): AIParsedMeal
}
