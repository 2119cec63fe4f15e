package app.fuel.model

import kotlinx.serialization.Serializable

/** Un settore con le proprie righe. */
@Serializable
data class GrocerySectionGroup(
    val id: String = randomUUID(),
    val section: GrocerySection,
    val lines: List<GroceryLine>,
)
