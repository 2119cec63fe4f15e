/*
 * Paints a seeded watercolor card whose blob colors are weighted by a meal's protein, carb and fat
 * amounts. Three helpers turn a seed into blob positions and sizes, a glyph tilt and a background
 * hue offset. DishArtView feeds them the seed and the size of its color pool. Drawing runs in a
 * fixed order inside one clipped box: background gradient, blended blobs, top-left highlight, the
 * optional centered emoji, then an edge-darkening pass over everything.
 */
package app.fuel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.fuel.model.MacroSummary
import app.fuel.ui.theme.LocalFuelDark
import app.fuel.ui.theme.Theme

// Deterministic blob layout from a seed (no .random()).
fun dishBlobSpecs(seed: Int, count: Int, paletteSize: Int): List<DishBlobSpec> {
    // A fresh generator per call, so equal seeds give equal lists; each blob takes exactly four
    // draws in this order, and reordering them would change every layout.
    val rng = SeededRNG(seed)
    return List(count) {
        // Centers land in [0, 0.99] as fractions of width and height, so a blob can sit on an edge
        // and spill outside the box.
        val cx = (rng.next() % 100u).toFloat() / 100f
        val cy = (rng.next() % 100u).toFloat() / 100f
        // Scale ranges over [0.35, 0.79] of the canvas width.
        val scale = 0.35f + (rng.next() % 45u).toFloat() / 100f
        // paletteSize must be positive; DishArtView always passes at least 5.
        val colorIndex = (rng.next() % paletteSize.toULong()).toInt()
        DishBlobSpec(cx, cy, scale, colorIndex)
    }
}

// A seeded per-glyph tilt in [-11°, 10°], stable across runs and applied through `rotationZ`.
fun dishGlyphRotation(seed: Int): Float =
    (SeededRNG(seed).next() % 22u).toFloat() - 11f

// A seeded per-meal hue offset in [0, 0.30); it only shifts the background stops.
fun dishBaseHueShift(seed: Int): Float =
    (SeededRNG(seed).next() % 30u).toFloat() / 100f

/**
 * "Macros on a plate" watercolor. The blobs follow the logged macros (protein, carbs, fat stops,
 * then two accents) over a seeded, slightly hue-shifted background gradient, with the dish emoji
 * drawn as the centered subject.
 *
 *  - the macro stops are always present and ordered protein, carbs, fat, then the accents
 *    (a zero macro still gets one stop);
 *  - each blob is a radial gradient fading to the same color at alpha 0, using Screen on even
 *    blobs and Plus on odd ones;
 *  - blob geometry is deterministic from the seed, so the art is identical run to run.
 * Drawn with Compose primitives: linear/radial brushes + blend modes.
 *
 * @param compact variant for dense lists (fewer blobs, smaller glyph).
 * @param focusEmoji the dish emoji drawn big and centered.
 */
@Composable
fun DishArtView(
    seed: Int,
    summary: MacroSummary = MacroSummary.zero,
    focusEmoji: String? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Theme values and density are read during composition so the draw and graphicsLayer lambdas
    // below only use plain captured values.
    val dark = LocalFuelDark.current
    val protein = Theme.protein
    val carbs = Theme.carbs
    val fat = Theme.fat
    val emberHi = Theme.emberHi
    val density = LocalDensity.current

    // The macro-proportioned gradient pool: protein stops, carb stops, fat stops, then the two
    // accents. Weights derive from the macro split; a zero macro still emits one stop (the max(1)
    // clamp).
    val pool: List<Color> = buildList {
        // Clamped to 1.0 so an all-zero summary does not divide by zero.
        val total = maxOf(summary.protein + summary.carbs + summary.fat, 1.0)
        // For example protein 30, carbs 50, fat 20: total 100, so protein gets 1 stop (1.8
        // truncated), carbs 3, fat 1 (0.8 truncates to 0, then clamps); with the accents the pool
        // holds 7 colors, and a zero summary gives 5.
        repeat(maxOf(1, (summary.protein / total * 6).toInt())) { add(protein) }
        repeat(maxOf(1, (summary.carbs / total * 6).toInt()))   { add(carbs)   }
        repeat(maxOf(1, (summary.fat / total * 4).toInt()))     { add(fat)     }
        add(emberHi)
        // The second accent is fixed and ignores the dark theme.
        add(Color(0xFFD98A4A))                                   // #d98a4a
    }

    // Compact cards draw 4 blobs instead of 6.
    val blobCount = if (compact) 4 else 6
    // Keyed on pool.size so blobs are recomputed when the macro split changes the palette length,
    // keeping every colorIndex within the pool.
    val blobs = remember(seed, blobCount, pool.size) { dishBlobSpecs(seed, blobCount, pool.size) }
    // A small per-meal hue offset, applied to the top background stop only.
    val baseHueShift = remember(seed) { dishBaseHueShift(seed) }

    // Background stops: the top hue shifts with the seeded baseHueShift, the bottom one is fixed.
    val baseTop: Color
    val baseBottom: Color
    if (!dark) {
        // Light theme: the shift of 0 to 0.29 moves the hue from 28.8° to about 31.9°.
        val h = 0.08f + baseHueShift * 0.03f
        baseTop    = Color.hsv(h * 360f, 0.16f, 0.97f)
        baseBottom = Color.hsv(21.6f, 0.28f, 0.90f)
    } else {
        // Dark theme: the hue runs from 21.6° to about 25.8°.
        val h = 0.06f + baseHueShift * 0.04f
        baseTop    = Color.hsv(h * 360f, 0.55f, 0.32f)
        baseBottom = Color.hsv(10.8f, 0.60f, 0.12f)
    }

    // Fraction of width used as the soft fade band around each blob.
    val fadeFraction = if (compact) 0.1f else 0.085f

    // Clipping keeps blobs spilling past the edges and the nudged glyph inside the card.
    BoxWithConstraints(modifier.clipToBounds()) {
        // Pixel size of the smaller side; it scales the glyph, the highlight and the edge
        // gradient.
        val minSide = minOf(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        // The watercolor: bg gradient and overlapping soft blobs.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            // For example width 300 non-compact gives a 25.5px fade band.
            val fadeBand = w * fadeFraction

            // Background: a linear gradient in the theme's tone (not a hard pastel block).
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(baseTop, baseBottom),
                    start = Offset.Zero,
                    end = Offset(w, h),
                ),
            )

            // Even-indexed blobs use Screen and odd ones Plus, so overlapping blobs lighten each
            // other.
            blobs.forEachIndexed { i, blob ->
                val half = w * blob.scale / 2f
                // Width 300, scale 0.5: half 75, r 100.5, inner about 0.49, so the color stays at
                // 55% alpha for the inner half and fades out over the rest.
                val r = (half + fadeBand).coerceAtLeast(1f)
                // Each blob: a radial gradient from its macro color at 55% alpha to the same
                // color at alpha 0 at `r` (alpha-fade).
                val inner = (half - fadeBand).coerceAtLeast(0f) / r
                // Colors come from the macro-weighted pool, so a larger macro share covers more
                // blobs on average.
                val c = pool[blob.colorIndex]
                drawCircle(
                    brush = Brush.radialGradient(
                        0f to c.copy(alpha = 0.55f),
                        inner to c.copy(alpha = 0.55f),
                        1f to c.copy(alpha = 0f),
                        center = Offset(w * blob.cx, h * blob.cy),
                        radius = r,
                    ),
                    radius = r,
                    center = Offset(w * blob.cx, h * blob.cy),
                    // Even blobs Screen, odd Plus.
                    blendMode = if (i % 2 == 0) BlendMode.Screen else BlendMode.Plus,
                )
            }

            // Soft highlight to give depth (a SoftLight radial toward the top-left).
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.22f), Color.Transparent),
                    center = Offset(w * 0.28f, h * 0.18f),
                    radius = (0.9f * minSide).coerceAtLeast(1f),
                ),
                blendMode = BlendMode.Softlight,
            )
        }

        // The dish-emoji foreground, drawn as plain Compose text.
        if (focusEmoji != null) {
            // Seeded per-glyph tilt applied via graphicsLayer rotationZ, and a dark drop-shadow
            // (0.35 alpha, offset 0 8dp, blur 12dp).
            val rotation = remember(seed) { dishGlyphRotation(seed) }
            // dp values are converted with the density captured above, since a Shadow takes
            // pixels.
            val shadow = Shadow(
                color = Color.Black.copy(alpha = 0.35f),
                offset = Offset(0f, with(density) { 8.dp.toPx() }),
                blurRadius = with(density) { 12.dp.toPx() },
            )
            // Only the shadow is set here; size comes from the fontSize argument.
            val base = TextStyle(shadow = shadow)
            Text(
                text = focusEmoji,
                // graphicsLayer rotates and nudges the drawn glyph, not the laid-out box.
                modifier = Modifier.align(Alignment.Center).graphicsLayer {
                    // Shared with every recomposition through remember, so the tilt stays put for
                    // a given seed.
                    this.rotationZ = rotation
                    // With minSide 200 the glyph moves 12px right and 8px down from center.
                    translationX = minSide * 0.06f
                    translationY = minSide * 0.04f
                },
                fontSize = with(density) { (minSide * (if (compact) 0.42f else 0.46f)).toSp() },
                style = base,
            )
        }

        // Depth gradient: multiply toward the edges (42% black on dark, 10% on light).
        Canvas(Modifier.fillMaxSize()) {
            // Drawn after the emoji, so the edge darkening also covers the glyph; the gradient
            // stays clear out to 0.294 of its radius (about 50px when minSide is 200).
            drawRect(
                brush = Brush.radialGradient(
                    0f to Color.Transparent,
                    0.29411763f to Color.Transparent,
                    1f to Color.Black.copy(alpha = if (dark) 0.42f else 0.10f),
                    center = center,
                    radius = (0.85f * minSide).coerceAtLeast(1f),
                ),
                blendMode = BlendMode.Multiply,
            )
        }
    }
}
