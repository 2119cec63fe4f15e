/*
 * Converts stored theme strings to theme modes, falling back to DARK for null or unknown values.
 */
package app.fuel.ui.theme

/** Tema selezionabile dall'utente. */
enum class AppThemeMode(val raw: String, val label: String) {
    SYSTEM("system", "Sistema"),
    DARK("dark", "Scuro"),
    LIGHT("light", "Chiaro");

    companion object {
        fun fromRaw(raw: String?) = entries.firstOrNull { it.raw == raw } ?: DARK
    }
}
