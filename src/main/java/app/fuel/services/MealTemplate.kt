/*
 * Internal holder for a named meal of a given type, with a prep note and ingredient pairs.
 */
package app.fuel.services

import app.fuel.model.MealType

internal class MealTemplate(
    val name: String,
    val type: MealType,
    val prepNote: String,
    val ingredients: List<Pair<String, Double>>,
)
