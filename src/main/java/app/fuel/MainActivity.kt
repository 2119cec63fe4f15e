/*
 * The launcher activity: attaches haptics to its view, provides the store, the dish image cache
 * and the theme manager, and shows RootView in the theme that the chosen mode gives.
 */
package app.fuel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.LocalDishImageCache
import app.fuel.ui.components.LocalThemeManager
import app.fuel.ui.screens.RootView
import app.fuel.ui.theme.AppThemeMode
import app.fuel.ui.theme.FuelTheme
import app.fuel.ui.theme.Haptics

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as FuelApp
        Haptics.attach(window.decorView)
        setContent {
            val mode by app.themeManager.mode.collectAsState()
            val dark = when (mode) {
                AppThemeMode.SYSTEM -> isSystemInDarkTheme()
                AppThemeMode.DARK -> true
                AppThemeMode.LIGHT -> false
            }
            CompositionLocalProvider(
                LocalAppStore provides app.store,
                LocalDishImageCache provides app.dishImageCache,
                LocalThemeManager provides app.themeManager,
            ) {
                FuelTheme(dark) { RootView() }
            }
        }
    }
}
