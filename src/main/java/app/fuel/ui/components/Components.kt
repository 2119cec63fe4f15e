/*
 * Provides the shared Compose building blocks that the screens put together: surface and press
 * modifiers, animated numbers, ring and bar progress, macro chips, dish images, buttons, headers,
 * pills, empty states and the composite meal and plan cards. The small pieces feed the larger
 * ones. pressable sits under the buttons, section actions and cards. fuelCard frames the meal,
 * fix-today and plan cards. MacroChipsRow repeats MacroChip, and DishImageCard is embedded in both
 * meal cards. Colours and type come from Theme and FuelType, and fuelCard also reads
 * LocalFuelDark. DishImageCard is the only piece that launches an effect: it shows whatever its
 * cache holds and asks that cache to ensure an image whenever the seed or autoGenerate flag
 * changes.
 */
package app.fuel.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fuel.model.Confidence
import app.fuel.model.FixTodayPlan
import app.fuel.model.Macro
import app.fuel.model.MacroSummary
import app.fuel.model.PlanSummaryCard
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.LocalFuelDark
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Radius
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.Theme
import app.fuel.ui.theme.rounded
import java.util.Locale

// MARK: - Surfaces & effects

/** Standard elevated card surface. */
@Composable
fun Modifier.fuelCard(
    padding: Dp = Space.L,
    radius: Dp = Radius.L,
    color: Color = Theme.surface,
): Modifier {
    // The shadow elevation depends on the LocalFuelDark composition local: 14dp when it is true,
    // 8dp otherwise.
    val isDark = LocalFuelDark.current
    val shape = RoundedCornerShape(radius)
    // The order of this chain matters. The shadow comes before the clip and uses clip = false, so
    // it spreads outside the rounded shape. The clip then bounds the background and border.
    // Padding comes last, so it insets only the content and not the painted surface. Modifiers the
    // caller put before fuelCard, such as pressable, wrap around all of this.
    return this
        .shadow(if (isDark) 14.dp else 8.dp, shape, clip = false)
        .clip(shape)
        .background(color)
        .border(1.dp, Theme.hairline, shape)
        .padding(padding)
}

/** Subtle press-scale + optional click for tappable surfaces. */
@Composable
fun Modifier.pressable(scale: Float = 0.97f, onClick: (() -> Unit)? = null): Modifier {
    // The interaction source is remembered so the same instance survives recompositions. It is
    // also handed to clickable below, so the pressed state comes from real touches. When onClick
    // is null nothing emits into it, so the scale stays at 1.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Animates toward scale while pressed and back to 1f on release, for example 0.97 by default
    // or 0.96 for the buttons.
    val s by animateFloatAsState(
        targetValue = if (pressed) scale else 1f,
        animationSpec = Motion.snappy(),
        label = "pressScale",
    )
    // Scaling inside graphicsLayer changes only how the content is drawn, not its layout, so
    // neighbouring elements do not move while it is pressed.
    val scalable = this.graphicsLayer { scaleX = s; scaleY = s }
    // indication = null removes the default ripple, which leaves the scale animation as the only
    // visual feedback. Without onClick no clickable is attached, so the modifier is purely visual
    // and the surface takes no taps.
    return if (onClick != null) scalable.clickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
    ) else scalable
}

/** Paints the modified content with [brush], clipped to its alpha. */
fun Modifier.gradientTint(brush: Brush): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // The content is drawn first, so the SrcIn rectangle keeps the brush only where
            // content pixels exist and uses their alpha. The offscreen compositing strategy above
            // limits the blend to this layer, so pixels behind the composable are not repainted.
            drawContent()
            drawRect(brush = brush, blendMode = BlendMode.SrcIn)
        }

// MARK: - Text & numbers

/** A number that animates smoothly when it changes (rolling-number feel). */
@Composable
fun AnimatedNumberText(
    value: Double,
    style: TextStyle,
    color: Color,
    suffix: String = "",
    modifier: Modifier = Modifier,
) {
    // The Double is animated as a Float through Motion.reveal, so each frame shows an intermediate
    // value while it rolls toward the new target.
    val animated by animateFloatAsState(
        targetValue = value.toFloat(),
        animationSpec = Motion.reveal(),
        label = "animatedNumber",
    )
    // toInt truncates toward zero, so 1234.9 is shown as 1234 and fractional parts are never
    // displayed.
    val shown = animated.toInt()
    // Locale.US makes %,d group digits with commas, which are then replaced by spaces: 12345
    // becomes "12 345" and the suffix is appended after that. The "tnum" font feature requests
    // tabular digits, so the text width does not jitter while the digits change.
    Text(
        text = String.format(Locale.US, "%,d", shown).replace(",", " ") + suffix,
        modifier = modifier,
        color = color,
        style = style.copy(fontFeatureSettings = "tnum"),
    )
}

// MARK: - Progress

/** Circular progress ring; progress beyond 1 adds a thinner overshoot arc. */
@Composable
fun ProgressRing(
    progress: Float,
    strokeWidth: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    // The Theme colours are captured into locals in composition, so the Canvas draw block below
    // uses plain values.
    val ember = Theme.ember
    val over = Theme.fat
    // A sweep gradient starts at angle 0, the 3 o'clock position. Because the arcs that use it are
    // drawn inside the -90° rotation below, the start of the gradient lines up with the start of
    // the arc at 12 o'clock.
    val ringGradient = Brush.sweepGradient(
        colors = listOf(Color(0xFFFF6A12), Color(0xFFFFB23E), Color(0xFFFF8A4C)),
    )
    val trackColor = Theme.surfaceFill(0.08f)
    // The ring fills whatever size the caller gives it. On a non-square canvas the arcs become
    // elliptical.
    Canvas(modifier.fillMaxSize()) {
        val stroke = strokeWidth.toPx()
        // A stroke is centred on its path, so the arc rectangle is inset by half the stroke and
        // shrunk by the full stroke. For example, with a 200px canvas and a 28px stroke, the arc
        // starts at 14px and is 172px wide, so the outer stroke edge touches the canvas bounds.
        val inset = stroke / 2f
        val arcSize = Size(size.width - stroke, size.height - stroke)
        val topLeft = Offset(inset, inset)
        // The full 360° track is drawn first so that the progress arcs paint over it.
        drawArc(
            color = trackColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The main arc is clamped to 0..1. Progress of zero or below draws only the track, and any
        // value above 1 draws a full ring here.
        val p = progress.coerceIn(0f, 1f)
        if (p > 0f) {
            // Soft tinted glow under the progress.
            withTransform({ rotate(-90f, pivot = center) }) {
                // Rotating -90° around the centre moves angle 0 from 3 o'clock to 12 o'clock, so
                // the arcs start at the top and grow clockwise. The wider (1.7×) translucent glow
                // is drawn before the gradient arc so that it sits underneath.
                drawArc(
                    color = ember.copy(alpha = 0.35f),
                    startAngle = 0f,
                    sweepAngle = p * 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke * 1.7f, cap = StrokeCap.Round),
                )
                drawArc(
                    brush = ringGradient,
                    startAngle = 0f,
                    sweepAngle = p * 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // This tests the raw progress, not p. For example, 1.25 gives a full ring plus a
        // half-width arc of 0.25 × 360 = 90° in Theme.fat. The overshoot is capped at one extra
        // full turn, which it reaches at progress 2 or more.
        if (progress > 1f) {
            // Over budget: overshoot arc.
            withTransform({ rotate(-90f, pivot = center) }) {
                drawArc(
                    color = over,
                    startAngle = 0f,
                    sweepAngle = (progress - 1f).coerceIn(0f, 1f) * 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke * 0.5f, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/** A labelled horizontal progress bar for a macro. */
@Composable
fun MacroBarRow(
    macro: Macro,
    value: Double,
    goal: Double,
    label: String,
    revealed: Boolean,
    unit: String = "g",
) {
    // The fill is value/goal capped at 1. For example, 90 of 120 gives 0.75 and 150 of 120 gives
    // 1.0. A goal of 0 or less yields 0 and avoids dividing by zero.
    val fraction = if (goal > 0) (value / goal).coerceAtMost(1.0).toFloat() else 0f
    // While revealed is false the target is 0, so switching revealed to true animates the bar from
    // empty up to its fraction. The number beside it does the same.
    val target = if (revealed) fraction else 0f
    val animated by animateFloatAsState(
        targetValue = target,
        animationSpec = Motion.reveal(),
        label = "macroBar",
    )
    val color = Theme.colorFor(macro)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = FuelType.fuelCaption, color = Theme.textSecondary)
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // While not revealed, the number shows 0 and then rolls up to value alongside the
                // bar.
                AnimatedNumberText(
                    value = if (revealed) value else 0.0,
                    style = TextStyle(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = rounded,
                    ),
                    color = Theme.textPrimary,
                )
                // The goal is truncated to an Int and the unit is appended with no space, giving
                // for example "/120g".
                Text(
                    "/${goal.toInt()}$unit",
                    style = TextStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = rounded,
                    ),
                    color = Theme.textTertiary,
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape)
                .background(Theme.surfaceFill(0.07f)),
        ) {
            // The inner fill takes the animated fraction of the track's width. The track is
            // clipped to a capsule, and the fill is its own capsule from the left edge.
            Box(
                Modifier
                    .fillMaxWidth(animated)
                    .height(8.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.horizontalGradient(listOf(color.copy(alpha = 0.85f), color)),
                    ),
            )
        }
    }
}

// MARK: - Chips

/** A coloured pill displaying a single macro value. */
@Composable
fun MacroChip(macro: Macro, value: Double, compact: Boolean = false) {
    // The when has no else branch, so it must list every Macro value to compile. Values are
    // truncated, so 12.9 protein becomes "12g P".
    val text = when (macro) {
        Macro.CALORIES -> "${value.toInt()} kcal"
        Macro.PROTEIN -> "${value.toInt()}g P"
        Macro.CARBS -> "${value.toInt()}g C"
        Macro.FAT -> "${value.toInt()}g G"
    }
    // compact reduces both the padding and the font size (12sp instead of 13sp).
    Row(
        Modifier
            .clip(CircleShape)
            .background(Theme.surfaceFill(0.06f))
            .padding(
                horizontal = if (compact) 8.dp else 10.dp,
                vertical = if (compact) 5.dp else 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the same per-macro colour from Theme.colorFor as MacroBarRow.
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(Theme.colorFor(macro)),
        )
        Text(
            text,
            style = TextStyle(
                fontSize = (if (compact) 12 else 13).sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = rounded,
            ),
            color = Theme.textPrimary,
        )
    }
}

/** A row of standard macro chips. Calories are optionally hidden. */
@Composable
fun MacroChipsRow(macros: MacroSummary, showCalories: Boolean = true, compact: Boolean = false) {
    // The chips always appear in the order calories, protein, carbs, fat. Calories are the only
    // chip that can be omitted.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (showCalories) MacroChip(Macro.CALORIES, macros.calories, compact)
        MacroChip(Macro.PROTEIN, macros.protein, compact)
        MacroChip(Macro.CARBS, macros.carbs, compact)
        MacroChip(Macro.FAT, macros.fat, compact)
    }
}

/** Small dot + label indicating how reliable a reading is. */
@Composable
fun ConfidenceBadge(confidence: Confidence) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(Theme.surfaceFill(0.05f))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot colour comes from Theme.confidenceTint, so each Confidence value gets its own
        // tint.
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(Theme.confidenceTint(confidence)),
        )
        // The label is a fixed prefix followed by confidence.label.
        Text(
            "confidenza ${confidence.label}",
            style = FuelType.fuelMicro,
            color = Theme.textSecondary,
        )
    }
}

// MARK: - Dish image

/** The cached photo of the dish, or the dish illustration while no photo is cached. */
@Composable
fun DishImageCard(
    display: MealDisplay,
    height: Dp = 150.dp,
    radius: Dp = Radius.L,
    autoGenerate: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The cache comes from the LocalDishImageCache composition local, so whichever cache the
    // caller provides serves every DishImageCard below it.
    val cache = LocalDishImageCache.current
    val shape = RoundedCornerShape(radius)
    // The bitmap is looked up during composition. A null result shows the illustration branch, and
    // a non-null result shows the photo.
    val bitmap = cache.cached(display.imageSeed)
    // Both surface colours are read here and captured for the gradient inside the Crossfade
    // content.
    val surfaceHi = Theme.surfaceHi
    val surface = Theme.surface
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .border(1.dp, Theme.surfaceFill(0.10f), shape),
    ) {
        // The Crossfade is keyed on the bitmap value, so a change from null to a photo fades the
        // illustration into the photo using Motion.smooth.
        Crossfade(targetState = bitmap, animationSpec = Motion.smooth(), label = "dishPhoto") { photo ->
            if (photo != null) {
                // Photo fitted inside the frame with a small inset, over a
                // surfaceHi → surface gradient.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(surfaceHi, surface),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inset is 6% of the card height on every side, which is 9dp at the
                    // default 150dp. Image's default content scale fits the photo without
                    // cropping.
                    Image(
                        bitmap = photo,
                        contentDescription = display.name,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(height * 0.06f),
                    )
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The illustration is built from the dish's seed, macros and focus emoji and
                    // fills the frame. The scrim drawn over it is transparent in the top half and
                    // darkens to 35% black at the bottom.
                    DishArtView(
                        seed = display.imageSeed,
                        summary = display.macros,
                        focusEmoji = display.focusEmoji,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Subtle bottom scrim.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    0.5f to Color.Transparent,
                                    1f to Color.Black.copy(alpha = 0.35f),
                                ),
                            ),
                    )
                }
            }
        }
    }
    // Ask the cache to provide the image for this dish.
    LaunchedEffect(display.imageSeed, autoGenerate) {
        // This runs in the effect's coroutine. The effect is keyed on imageSeed and autoGenerate,
        // so it restarts only when one of those changes, not when the name or items change. It is
        // cancelled when the card leaves composition. Ingredients are passed as their names only.
        cache.ensure(
            seed = display.imageSeed,
            name = display.name,
            ingredients = display.items.map { it.name },
            autoGenerate = autoGenerate,
        )
    }
}

// MARK: - Buttons

/** Full-width primary Fuel action (brand gradient + glow). */
@Composable
fun PrimaryButton(
    title: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = CircleShape
    // pressable comes first in the chain, so the press scale also shrinks the ember-tinted shadow
    // and the background. clip follows the shadow so the glow stays outside the capsule.
    Row(
        modifier
            .fillMaxWidth()
            .pressable(scale = 0.96f) {
                // The medium haptic fires before the caller's onClick.
                Haptics.medium()
                onClick()
            }
            .shadow(12.dp, shape, clip = false, spotColor = Theme.ember.copy(alpha = 0.45f))
            .clip(shape)
            .background(Theme.emberGradient)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional. Because the arrangement is spaced and centred horizontally, the
        // title stays centred when there is no icon.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF1A0E00),
            )
        }
        // The title and icon share one fixed colour constant rather than a Theme value, so it
        // stays the same in light and dark mode.
        Text(
            title,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = rounded),
            color = Color(0xFF1A0E00),
        )
    }
}

/** Full-width secondary (surface) action. */
@Composable
fun SecondaryButton(
    title: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = CircleShape
    // Unlike PrimaryButton, this uses a tap haptic, has no shadow, and uses a translucent surface
    // fill with a stronger hairline border and 14dp vertical padding.
    Row(
        modifier
            .fillMaxWidth()
            .pressable(scale = 0.96f) {
                Haptics.tap()
                onClick()
            }
            .clip(shape)
            .background(Theme.surfaceFill(0.07f))
            .border(1.dp, Theme.hairlineStrong, shape)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Theme.textPrimary,
            )
        }
        Text(
            title,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = rounded),
            color = Theme.textPrimary,
        )
    }
}

// MARK: - Headers, pills & state views

/** Section title with optional action. */
@Composable
fun SectionHeader(
    title: String,
    caption: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = FuelType.fuelHeadline, color = Theme.textPrimary)
            if (caption != null) {
                Text(caption, style = FuelType.fuelCaption, color = Theme.textSecondary)
            }
        }
        // The weighted spacer pushes the action label to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The action appears only when both a label and a callback are supplied. A label with a
        // null callback renders nothing.
        if (actionLabel != null && onAction != null) {
            Text(
                actionLabel,
                style = FuelType.fuelCallout,
                color = Theme.ember,
                modifier = Modifier.pressable {
                    Haptics.tap()
                    onAction()
                },
            )
        }
    }
}

/** A small capsule, optionally shown as selected. */
@Composable
fun Pill(text: String, icon: ImageVector? = null, selected: Boolean = false) {
    val shape = CircleShape
    val base = Modifier.clip(shape)
    // When selected, the pill is the brand gradient with no border. Otherwise it gets a
    // translucent fill and a hairline border. Pill has no click handling or modifier parameter.
    val modifier = if (selected) {
        base.background(Theme.emberGradient)
    } else {
        base
            .background(Theme.surfaceFill(0.07f))
            .border(1.dp, Theme.hairline, shape)
    }
    Row(
        modifier.padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selected pills use the same fixed dark content colour as PrimaryButton. Unselected ones
        // use Theme.textPrimary.
        val contentColor = if (selected) Color(0xFF1A0E00) else Theme.textPrimary
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = contentColor,
            )
        }
        Text(
            text,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = rounded),
            color = contentColor,
        )
    }
}

/** Empty state with icon, title, message and an optional action. */
@Composable
fun EmptyStateView(
    icon: ImageVector,
    title: String,
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(92.dp)
                .clip(CircleShape)
                .background(Theme.surfaceFill(0.05f)),
            contentAlignment = Alignment.Center,
        ) {
            // White icon recoloured to the brand gradient via src-in compositing.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .size(36.dp)
                    .gradientTint(Theme.emberGradient),
                tint = Color.White,
            )
        }
        Text(title, style = FuelType.fuelHeadline, color = Theme.textPrimary)
        Text(
            message,
            style = FuelType.fuelBody,
            color = Theme.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp),
        )
        // As in SectionHeader, the action needs both a label and a callback, but here the tap
        // triggers no haptic.
        if (actionLabel != null && onAction != null) {
            Text(
                actionLabel,
                style = FuelType.fuelCallout,
                color = Theme.ember,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .pressable(onClick = onAction),
            )
        }
    }
}

// MARK: - Cards

/** Large meal card: the dish image, name, type and macro chips, with optional extras. */
@Composable
fun MealCardLarge(
    meal: MealDisplay,
    modifier: Modifier = Modifier,
    showChevron: Boolean = false,
    prepNote: String? = null,
    time: String? = null,
    showHeart: Boolean = false,
    showConfidence: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // A non-null onClick is wrapped so that Haptics.tap runs first, and a null one stays null, so
    // the card is not clickable. pressable sits before fuelCard, so the press scale covers the
    // whole card including its shadow.
    Column(
        modifier
            .fillMaxWidth()
            .pressable(onClick = onClick?.let { { Haptics.tap(); it() } })
            .fuelCard(padding = Space.M),
        verticalArrangement = Arrangement.spacedBy(Space.M),
    ) {
        Box {
            // This card always asks the cache to auto-generate the dish image.
            DishImageCard(meal, autoGenerate = true)
            if (showHeart) {
                Icon(
                    Icons.Filled.Favorite,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(Space.M).size(20.dp),
                    tint = Theme.emberHi,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(meal.name, style = FuelType.fuelHeadline, color = Theme.textPrimary)
                // The subtitle is the meal type label, followed by " · time" when a time is given.
                Text(
                    if (time != null) "${meal.type.label} · $time" else meal.type.label,
                    style = FuelType.fuelCaption,
                    color = Theme.textSecondary,
                )
            }
            if (showChevron) {
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = Theme.textTertiary)
            }
        }
        // Compact chips, including calories.
        MacroChipsRow(meal.macros, compact = true)
        if (showConfidence) ConfidenceBadge(meal.confidence)
        if (prepNote != null) {
            Text(prepNote, style = FuelType.fuelCaption, color = Theme.textSecondary)
        }
    }
}

/** The suggested dinner of a Fix Today plan and where the day lands after it. */
@Composable
fun FixTodayResultCard(plan: FixTodayPlan, autoGenerate: Boolean = true) {
    // The plan's suggested meal is converted to the same MealDisplay that the other cards use.
    val meal = MealDisplay.from(plan.suggestedMeal)
    Column(
        Modifier.fillMaxWidth().fuelCard(padding = Space.M),
        verticalArrangement = Arrangement.spacedBy(Space.M),
    ) {
        DishImageCard(meal, autoGenerate = autoGenerate)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(meal.name, style = FuelType.fuelHeadline, color = Theme.textPrimary)
            Text(meal.type.label, style = FuelType.fuelCaption, color = Theme.textSecondary)
        }
        // Each item gets one row: the weighted name takes the free space, and the quantity label
        // sits at the trailing edge.
        meal.items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.name, style = FuelType.fuelBody, color = Theme.textPrimary, modifier = Modifier.weight(1f))
                Text(item.quantityLabel, style = FuelType.display(14.sp), color = Theme.textSecondary)
            }
        }
        MacroChipsRow(meal.macros, compact = true)
        // Where the day lands: now → after dinner, against the target.
        Text("DOPO CENA", style = FuelType.fuelMicro, color = Theme.textTertiary)
        // The four macros are listed in a fixed order with their labels. Calories get " kcal" with
        // a space, and the others get "g" with none. Each value is truncated to an Int, for
        // example "1450 → 2100/2200 kcal", meaning current → projected/target.
        listOf(
            Macro.CALORIES to "Calorie", Macro.PROTEIN to "Proteine", Macro.CARBS to "Carboidrati", Macro.FAT to "Grassi",
        ).forEach { (macro, label) ->
            val unit = if (macro == Macro.CALORIES) " kcal" else "g"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(Theme.colorFor(macro)))
                Text(
                    label,
                    style = FuelType.fuelCaption,
                    color = Theme.textSecondary,
                    modifier = Modifier.padding(start = 6.dp).weight(1f),
                )
                Text(
                    "${plan.current.valueFor(macro).toInt()} → ${plan.projected.valueFor(macro).toInt()}" +
                        "/${plan.target.valueFor(macro).toInt()}$unit",
                    style = FuelType.display(14.sp),
                    color = Theme.textPrimary,
                )
            }
        }
    }
}

/** A generated plan in the chat: size, average macros, top items; a tap opens the Plan tab. */
@Composable
fun PlanSummaryCardView(card: PlanSummaryCard, onClick: () -> Unit) {
    // The whole card is the tap target, with a tap haptic before onClick. The chevron in the
    // header is only decorative.
    Column(
        Modifier
            .fillMaxWidth()
            .pressable {
                Haptics.tap()
                onClick()
            }
            .fuelCard(padding = Space.L),
        verticalArrangement = Arrangement.spacedBy(Space.M),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CalendarMonth, null, Modifier.size(18.dp), tint = Theme.ember)
            // The number of days is interpolated into the fixed heading text.
            Text("Piano di ${card.days} giorni", style = FuelType.fuelHeadline, color = Theme.textPrimary)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = Theme.textTertiary)
        }
        Text(
            "${card.mealsPerDay} pasti al giorno · ${card.groceryCount} articoli in spesa",
            style = FuelType.fuelCaption,
            color = Theme.textSecondary,
        )
        MacroChipsRow(card.avgMacros, compact = true)
        // The top items are joined with " · ". An empty list omits the line entirely.
        if (card.topItems.isNotEmpty()) {
            Text(card.topItems.joinToString(" · "), style = FuelType.fuelBody, color = Theme.textSecondary)
        }
    }
}
