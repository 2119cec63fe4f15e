/*
 * Holds one grocery entry with checked state and ordering, reducible to a plain GroceryLine.
 */
package app.fuel.model

data class GroceryItem(
    val id: String,
    val name: String,
    val quantity: Double,
    val unit: String,
    val section: GrocerySection,
    val isChecked: Boolean,
    val sortIndex: Int,
) {
    /**
     * Built anew on each access; the line keeps its default id, not this item's id.
     */
    val line: GroceryLine get() {
        return GroceryLine(
            name = name,
            quantity = quantity,
            unit = unit,
            section = section
        )
    }
}
