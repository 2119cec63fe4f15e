/*
 * Maps raw message-kind strings to enum values; null or unknown strings fall back to TEXT.
 */
package app.fuel.model

enum class ChatMessageKind(val raw: String) {
    TEXT("text"),
    MEAL_CARD("mealCard"),
    FIX_TODAY_CARD("fixTodayCard"),
    PLAN_CARD("planCard"),
    TYPING("typing");

    companion object {
        fun fromRaw(raw: String?): ChatMessageKind = entries.firstOrNull { it.raw == raw } ?: TEXT
    }
}
