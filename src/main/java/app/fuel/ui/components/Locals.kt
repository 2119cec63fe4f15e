/*
 * Declares composition locals for the app store, dish image cache and theme manager, plus
 * extension properties that give each AppTab an Italian label and icon and each MealType an icon.
 * A composable ancestor must provide the three locals before any descendant reads them.
 */
package app.fuel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector

import app.fuel.model.AppTab
import app.fuel.model.MealType
import app.fuel.services.DishImageCache
import app.fuel.store.AppStore
import app.fuel.ui.theme.ThemeManager

/**
 * The default factory throws, so reading this without an enclosing provider fails at composition
 * time; static locals are not read-tracked, so replacing the provided value recomposes the whole
 * provided subtree.
 */
val LocalAppStore: ProvidableCompositionLocal<AppStore> = staticCompositionLocalOf<AppStore> { 
    throw IllegalStateException("LocalAppStore not provided")
}
/**
 * error throws IllegalStateException, the same failure as the explicit throw above.
 */
val LocalDishImageCache: ProvidableCompositionLocal<DishImageCache> = staticCompositionLocalOf<DishImageCache> { error("LocalDishImageCache not provided") }
val LocalThemeManager: ProvidableCompositionLocal<ThemeManager> = staticCompositionLocalOf<ThemeManager> { error("LocalThemeManager not provided") }

// --- Tab extensions ---
val AppTab.label: String
    get() = when (this) {
        // Exhaustive when: adding an AppTab value forces a new branch here and in icon below.
        AppTab.TODAY -> "Oggi"
        AppTab.CHAT -> "Chat"
        AppTab.DIARIO -> "Diario"
        AppTab.PLAN -> "Plan"
        AppTab.GROCERY -> "Spesa"
        AppTab.PROFILE -> "Profilo"
    }

val AppTab.icon: ImageVector
    get() = when (this) {
        AppTab.TODAY -> Icons.Filled.LocalFireDepartment
        AppTab.CHAT -> Icons.Filled.Forum
        AppTab.DIARIO -> Icons.Filled.GridView
        AppTab.PLAN -> Icons.Filled.CalendarMonth
        AppTab.GROCERY -> Icons.Filled.ShoppingCart
        AppTab.PROFILE -> Icons.Filled.Person
    }

// --- Meal type icons ---
val MealType.icon: ImageVector
    get() = when (this) {
        // Exhaustive over MealType, so a new meal type needs an icon here to compile.
        MealType.BREAKFAST -> Icons.Filled.WbTwilight
        MealType.LUNCH -> Icons.Filled.Restaurant
        MealType.DINNER -> Icons.Filled.Bedtime
        MealType.SNACK -> Icons.Filled.Spa
    }
