/*
 * Maps raw role strings to roles; null or unrecognised input becomes ASSISTANT.
 */
package app.fuel.model

enum class ChatRole(val raw: String) {
    USER("user"), ASSISTANT("assistant");

    companion object {
        fun fromRaw(raw: String?): ChatRole = entries.firstOrNull { it.raw == raw } ?: ASSISTANT
    }
}
