/*
 * Keeps the theme mode in a state flow seeded from a stored preference string and writes each new
 * value back under the same key.
 */
package app.fuel.ui.theme

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Observable theme mode with SharedPreferences persistence. */
class ThemeManager(private val prefs: SharedPreferences) {

    private val key = "fuel.theme.mode"

    val mode = MutableStateFlow(AppThemeMode.fromRaw(prefs.getString(key, null)))

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // Persist any mode change.
        scope.launch {
            // The current value arrives first, so the loaded mode is written back once at start;
            // equal repeated values are not re-emitted.
            mode.collect { newMode ->
                prefs.edit().putString(key, newMode.raw).apply()
            }
        }
    }
}
