package app.fuel.model

/** Domain chat message. Payload and linked meal id may be null. */
data class ChatMessageD(
    val id: String,
    val role: ChatRole,
    val kind: ChatMessageKind,
    val text: String,
    val createdAt: Long,
    val payload: ChatCardPayload?,
    val linkedMealId: String?,
)
