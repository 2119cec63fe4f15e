/*
 * Serializable grouped grocery list; allLines flattens the groups in order, keeping each group's
 * line order.
 */
package app.fuel.model

import kotlinx.serialization.Serializable

@Serializable
data class GroceryListResult(
    val groups: List<GrocerySectionGroup>,
) {
    val allLines: List<GroceryLine> get() {
        return groups.flatMap { it.lines }
    }
}
