package app.fuel.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** `LocalFuelDark` tells us which variant is live, for code that branches. */
val LocalFuelDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Height kept clear at the bottom of scrolling content so the last items can scroll out from under
 * the tab bar.
 */
val TAB_BAR_CLEARANCE: Dp = 104.dp

/**
 * Wraps MaterialTheme and also publishes `dark` through LocalFuelDark, so descendants can branch
 * on the variant without comparing colours.
 */
@Composable
fun FuelTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Unlisted roles keep the Material defaults of the chosen base scheme. Low and plain
    // containers reuse the surface colour; only High is distinct.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = Color(0xFFFF7A18),
            onPrimary = Color(0xFF1A0E00),
            background = Color(0xFF0B0A0C),
            onBackground = Color(0xFFF6F3EE),
            surface = Color(0xFF16151A),
            onSurface = Color(0xFFF6F3EE),
            outline = Color.White.copy(alpha = 0.14f),
            surfaceContainer = Color(0xFF16151A),
            surfaceContainerHigh = Color(0xFF201E25),
            surfaceContainerLow = Color(0xFF16151A),
        )
    } else {
        lightColorScheme(
            primary = Color(0xFFF06A10),
            onPrimary = Color(0xFFFFFFFF),
            background = Color(0xFFFBF9F5),
            onBackground = Color(0xFF1C1916),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF1C1916),
            outline = Color.Black.copy(alpha = 0.1f),
            surfaceContainer = Color(0xFFFFFFFF),
            surfaceContainerHigh = Color(0xFFF3F0E9),
            surfaceContainerLow = Color(0xFFFFFFFF),
        )
    }
    // Provided outside MaterialTheme so `content` sees both the scheme and the flag. The local is
    // static, so a change recomposes the whole subtree.
    CompositionLocalProvider(LocalFuelDark provides dark) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

/** The ambient background wash: a vertical gradient with a warm ember glow. */
@Composable
fun FuelBackground(modifier: Modifier = Modifier) {
    // Theme values are read here, in composition, because the Canvas draw block is not a
    // composable scope.
    val dark = LocalFuelDark.current
    val bg = Theme.bg
    val bgMid = Theme.bgMid
    val bgWarm = Theme.bgWarm
    val ember = Theme.ember
    Canvas(modifier = modifier.fillMaxSize()) {
        // base vertical gradient
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(bg, bgMid, bgWarm),
            ),
        )
        // warm ember pool off the top-right
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(ember.copy(alpha = if (dark) 0.16f else 0.10f), Color.Transparent),
                center = Offset(size.width * 0.85f, size.height * -0.05f),
                radius = 420.dp.toPx(),
            ),
        )
    }
}
