package app.fuel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stored_plans")
data class StoredPlanEntity(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val days: Int,
    val mealsPerDay: Int,
    val resultJson: String?,
)
