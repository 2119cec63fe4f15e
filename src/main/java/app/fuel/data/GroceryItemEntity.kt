/*
 * Room table row for one grocery list entry, with the section kept as raw text that the mapper
 * turns into a GrocerySection.
 */
package app.fuel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "grocery_items")
data class GroceryItemEntity(
    @PrimaryKey val id: String,
    val name: String,
    val quantity: Double,
    val unit: String,
    val sectionRaw: String,
    val isChecked: Boolean,
    val sortIndex: Int,
    val createdAt: Long,
)
