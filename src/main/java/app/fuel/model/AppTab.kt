/*
 * Six app tabs; their ordinals follow this declaration order.
 */
package app.fuel.model

enum class AppTab {
    TODAY,
    CHAT,
    DIARIO,
    PLAN,
    GROCERY,
    PROFILE,
}
