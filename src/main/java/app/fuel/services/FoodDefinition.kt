/*
 * Describes one food whose macros are stored per 100 g. Its basis turns a quantity in the food's
 * own unit into grams, and those grams into scaled macros.
 */
package app.fuel.services

import app.fuel.model.GrocerySection
import app.fuel.model.MacroSummary

data class FoodDefinition(
    val key: String,
    val displayName: String,
    val aliases: List<String>,
    val macrosPer100: MacroSummary,
    val basis: Basis,
    val defaultQuantity: Double,
    val unit: String,
    val section: GrocerySection,
    val emoji: String,
    val groceryUnit: String,
) {
    sealed class Basis {
        object Per100g : Basis()
        data class PerUnit(val grams: Double) : Basis()
    }

    /** Grams consumed for `forQuantity` in the food's base unit. */
    fun grams(forQuantity: Double): Double =
        when (basis) {
            is Basis.Per100g -> forQuantity
            is Basis.PerUnit -> forQuantity * basis.grams
        }

    /**
     * Scales the per-100 g macros by grams/100. For example, a PerUnit(120.0) basis with quantity
     * 2 gives 240 g, so the factor is 2.4.
     */
    fun macros(forQuantity: Double): MacroSummary =
        macrosPer100 * (grams(forQuantity) / 100.0)

    /**
     * Null for Per100g foods, so callers must supply their own fallback weight.
     */
    val gramsPerUnit: Double? get() = (basis as? Basis.PerUnit)?.grams
}
