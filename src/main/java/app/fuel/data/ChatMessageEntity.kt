/*
 * Room row for one chat message, keyed by string id, with its role and kind kept as raw strings
 * and an optional link to a meal.
 */
package app.fuel.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val id: String,
    val roleRaw: String,
    val kindRaw: String,
    val text: String,
    val createdAt: Long,
    // Payload serialized as JSON.
    val payloadJson: String?,
    val linkedMealId: String?,
)
