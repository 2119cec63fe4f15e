/*
 * Supplies the app's colour tokens and its Material theme, both driven by one dark/light flag.
 * FuelTheme publishes that flag through LocalFuelDark and builds a matching Material colour scheme
 * around its content. The composable getters on Theme read the flag each time they are accessed,
 * so they take effect inside a FuelTheme; outside one, the local's default of true gives the dark
 * values. FuelBackground reads its tokens during composition, then paints them in a Canvas.
 */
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

import app.fuel.model.Confidence
import app.fuel.model.Macro

/**
 * Design tokens. Each token resolves through [LocalFuelDark], so it has
 * a dark and a light variant.
 */
object Theme {
    /**
     * Each getter calls dyn on every access rather than storing a colour, so readers get the
     * variant of the nearest provided LocalFuelDark.
     */
    val bg: Color @Composable get() = dyn(0xFF0B0A0C, 0xFFFBF9F5)
    val bgMid: Color @Composable get() = dyn(0xFF100D0B, 0xFFF6F2EB)
    val bgWarm: Color @Composable get() = dyn(0xFF1A130D, 0xFFEFE9DD)

    val surface: Color @Composable get() = dyn(0xFF16151A, 0xFFFFFFFF)
    val surfaceHi: Color @Composable get() = dyn(0xFF201E25, 0xFFF3F0E9)

    /**
     * 8% / 14% white in dark; in light, a faint dark line (6% / 10% black)
     * instead of a light wash.
     */
    val hairline: Color @Composable get() = dynW(0.08f, 0.06f)
    val hairlineStrong: Color @Composable get() = dynW(0.14f, 0.10f)

    val textPrimary: Color @Composable get() = dyn(0xFFF6F3EE, 0xFF1C1916)

    val textSecondary: Color @Composable get() = dyn(0xFF9C968C, 0xFF6E6860)
    val textTertiary: Color @Composable get() = dyn(0xFF6A6660, 0xFFA8A096)

    val ember: Color @Composable get() = dyn(0xFFFF7A18, 0xFFF06A10)
    val emberHi: Color @Composable get() = dyn(0xFFFFB23E, 0xFFF59A24)
    val emberSoft: Color @Composable get() = dyn(0xFFFF9A3D, 0xFFF2812A)

    /** Macro data hues. */
    val protein: Color @Composable get() = dyn(0xFFFF8A4C, 0xFFEE6F2A)
    val carbs: Color @Composable get() = dyn(0xFFF2C14E, 0xFFCF9A1E)
    val fat: Color @Composable get() = dyn(0xFF6FD3A6, 0xFF1FA877)
    val calories: Color @Composable get() = dyn(0xFFFFB23E, 0xFFE08A12)

    /**
     * The when has no else branch, so adding a Macro value stops this from compiling until a hue
     * is mapped for it.
     */
    @Composable
    fun colorFor(macro: Macro): Color = when (macro) {
        Macro.PROTEIN -> protein
        Macro.CARBS -> carbs
        Macro.FAT -> fat
        Macro.CALORIES -> calories
    }

    /** Diagonal ember gradient, the same in dark and light. */
    val emberGradient: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFFFF6A12), Color(0xFFFFB23E)),
        start = Offset.Zero,
        end = Offset.Infinite,
    )

    /** Translucent fill: white in dark, slightly softer black in light. */
    @Composable
    fun surfaceFill(alpha: Float): Color =
        if (LocalFuelDark.current) Color.White.copy(alpha = alpha) else Color.Black.copy(alpha = alpha * 0.85f)

    /**
     * A plain lambda rather than a composable getter: it ignores LocalFuelDark, returns the same
     * colours in both modes, and can be called outside composition.
     */
    val confidenceTint: (Confidence) -> Color = { c ->
        when (c) {
            Confidence.HIGH -> Color(0xFF6FD3A6)
            Confidence.MEDIUM_HIGH -> Color(0xFF9BD36A)
            Confidence.MEDIUM -> Color(0xFFF2C14E)
            Confidence.LOW -> Color(0xFFE0654E)
        }
    }

    /**
     * Reading LocalFuelDark.current makes this callable only from composition; the Long arguments
     * are ARGB values passed straight to Color.
     */
    @Composable
    private fun dyn(dark: Long, light: Long): Color =
        if (LocalFuelDark.current) Color(dark) else Color(light)

    /**
     * Dark mode uses white and light mode uses black at the given alpha. For example, hairline
     * gives white at 0.08 alpha in dark and black at 0.06 in light.
     */
    @Composable
    private fun dynW(dark: Float, light: Float): Color =
        if (LocalFuelDark.current) Color.White.copy(alpha = dark) else Color.Black.copy(alpha = light)
}

/** `LocalFuelDark` tells us which variant is live, for code that branches. */
val LocalFuelDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

val TAB_BAR_CLEARANCE: Dp = 104.dp

@Composable
fun FuelTheme(dark: Boolean, content: @Composable () -> Unit) {
    // These literals repeat Theme tokens: primary matches ember, background matches bg,
    // surfaceContainerHigh matches surfaceHi, and outline matches hairlineStrong. Change both
    // places together or Material components will drift from custom ones.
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
    // Because the flag is provided around MaterialTheme, the content sees a LocalFuelDark value
    // that agrees with the chosen colour scheme. As a static local, changing it recomposes the
    // whole provided content.
    CompositionLocalProvider(LocalFuelDark provides dark) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

/** The ambient background wash: a vertical gradient with a warm ember glow. */
@Composable
fun FuelBackground(modifier: Modifier = Modifier) {
    // The tokens are read here because the Canvas lambda runs in a DrawScope, which is not
    // composable and cannot read composition locals.
    val dark = LocalFuelDark.current
    val bg = Theme.bg
    val bgMid = Theme.bgMid
    val bgWarm = Theme.bgWarm
    val ember = Theme.ember
    // The glow centre sits at 85% of the width and 5% of the height above the top edge; on a
    // 400×800 px canvas that is (340, −40). The 420dp radius is converted with the current
    // density.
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
