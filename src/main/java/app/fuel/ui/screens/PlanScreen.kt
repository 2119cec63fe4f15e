/*
 * Renders the meal-plan screen: a card with day-count and meals-per-day choices, a button that
 * asks the shared store to build and save a plan, and, once a plan exists, its summary, day
 * picker, meals, prep steps and storage notes. PlanScreen reads the store's current plan and
 * profile as Compose state and keeps the user's choices and the selected day in local state. It
 * passes the plan down to private composables that only draw it. Generation runs in a coroutine
 * bound to the screen, and a local flag swaps the button for a pulsing indicator until the store
 * call returns. Afterwards the day index goes back to 0, and DayMeals clamps it again against the
 * plan's day count.
 */
package app.fuel.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fuel.model.AppTab
import app.fuel.model.Macro
import app.fuel.model.MacroSummary
import app.fuel.model.MealPlanResult
import app.fuel.store.AppStore
import app.fuel.ui.components.EmptyStateView
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.MacroChipsRow
import app.fuel.ui.components.MealCardLarge
import app.fuel.ui.components.MealDisplay
import app.fuel.ui.components.Pill
import app.fuel.ui.components.PrimaryButton
import app.fuel.ui.components.SecondaryButton
import app.fuel.ui.components.SectionHeader
import app.fuel.ui.components.fuelCard
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme
import app.fuel.ui.theme.rounded

import kotlinx.coroutines.launch

@Composable
fun PlanScreen() {
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()

    // Both flows recompose the screen when the store emits; the plan value may be null before any
    // plan exists.
    val planState by store.currentPlan.collectAsState()
    val profileState by store.profile.collectAsState()

    // These defaults only show until the LaunchedEffect below overwrites them from the profile.
    var selectedDays by remember { mutableIntStateOf(3) }
    var mealsPerDay by remember { mutableIntStateOf(4) }
    // Hides the generate button while a request runs and blocks a second launch from either entry
    // point.
    var generating by remember { mutableStateOf(false) }
    // Index into result.days; it is not reset when the plan changes from elsewhere, so DayMeals
    // clamps it before use.
    var selectedDayIndex by remember { mutableIntStateOf(0) }

    // The Unit key runs this once each time the screen enters composition, reading a snapshot of
    // the profile, so later profile edits don't move the choices while the screen stays shown.
    LaunchedEffect(Unit) {
        val p = store.profile.value
        // Maps the profile onto the only two day options: 7 or more, or 0, gives 7, and anything
        // else gives 3, e.g. 5 becomes 3 and 0 becomes 7.
        selectedDays = if (p.groceryDaysPerWeek >= 7 || p.groceryDaysPerWeek == 0) 7 else 3
        // Clamps to the offered range 3..5, e.g. 2 becomes 3 and 6 becomes 5.
        mealsPerDay = p.mealsPerDay.coerceIn(3, 5)
    }

    // Copies the delegated state into a plain local so the null check below can smart-cast it.
    val result = planState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.L)
            .padding(top = Space.S, bottom = TAB_BAR_CLEARANCE),
        verticalArrangement = Arrangement.spacedBy(Space.XL),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Plan", style = FuelType.fuelTitle, color = Theme.textPrimary)
            Text(
                "Shop once. Eat clean.",
                style = FuelType.fuelCallout,
                color = Theme.textSecondary,
            )
        }

        // Controls
        Column(
            modifier = Modifier.fillMaxWidth().fuelCard(padding = Space.L),
            verticalArrangement = Arrangement.spacedBy(Space.L),
        ) {
            // Selecting a pill only changes local state; the store sees the value only when a plan
            // is generated.
            PlanOptionRow(
                label = "Giorni",
                options = listOf(3, 7),
                selected = selectedDays,
                onSelect = { selectedDays = it; Haptics.selection() },
            )
            PlanOptionRow(
                label = "Pasti / giorno",
                options = listOf(3, 4, 5),
                selected = mealsPerDay,
                onSelect = { mealsPerDay = it; Haptics.selection() },
            )

            // While a request runs, the indicator takes the button's place, so there is nothing to
            // tap twice.
            if (generating) {
                GeneratingState()
            } else {
                PrimaryButton(
                    title = "Genera piano",
                    icon = Icons.Filled.AutoAwesome,
                    onClick = {
                        if (!generating) {
                            Haptics.medium()
                            generating = true
                            // Captures the choices at tap time so pill changes during the request
                            // don't alter what is generated.
                            val d = selectedDays; val m = mealsPerDay
                            // The scope is bound to this composition, so the launched work is
                            // cancelled if the screen leaves it.
                            scope.launch {
                                store.generateAndStorePlan(d, m)
                                generating = false
                                // A fresh plan may have a different number of days, so selection
                                // returns to the first day.
                                selectedDayIndex = 0
                            }
                        }
                    },
                )
            }
        }

        // A plan with no days falls through to the empty state, the same as no plan at all.
        if (result != null && result.days.isNotEmpty()) {
            // Targets come from the profile, while the daily figures shown against them come from
            // the plan.
            val targets = profileState.targetMacros
            // Switches to the grocery tab by writing the store's selected-tab state.
            SummaryCard(result, targets) { store.selectedTab.value = AppTab.GROCERY }
            DaySelector(result, selectedDayIndex) { Haptics.selection(); selectedDayIndex = it }
            DayMeals(result, selectedDayIndex)
            PrepSection(result)
            StorageSection(result)
        } else if (!generating) {
            Box(Modifier.fillMaxWidth().fuelCard(padding = Space.L)) {
                EmptyStateView(
                    icon = Icons.Filled.CalendarMonth,
                    title = "Nessun piano",
                    message = "Genera un piano alta-proteina e la lista della spesa in un tocco.",
                    actionLabel = "Genera piano",
                    onAction = {
                        if (!generating) {
                            // Same launch path as the generate button, reading the same local
                            // choices and flag.
                            Haptics.medium()
                            generating = true
                            val d = selectedDays; val m = mealsPerDay
                            scope.launch {
                                store.generateAndStorePlan(d, m)
                                generating = false
                                selectedDayIndex = 0
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws an uppercase caption and one tappable pill per option, highlighting the pill equal to
 * selected; if selected is not among the options, none is highlighted.
 */
@Composable
private fun PlanOptionRow(
    label: String,
    options: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.S)) {
        Text(
            label.uppercase(),
            style = FuelType.fuelMicro,
            color = Theme.textTertiary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { opt ->
                Box(Modifier.pressable(onClick = { onSelect(opt) })) {
                    Pill(opt.toString(), selected = opt == selected)
                }
            }
        }
    }
}

/**
 * Shows the plan's daily macro figures against the profile targets, the plan size and a button
 * that calls onOpenGrocery.
 */
@Composable
private fun SummaryCard(result: MealPlanResult, targets: MacroSummary, onOpenGrocery: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().fuelCard(padding = Space.L),
        verticalArrangement = Arrangement.spacedBy(Space.M),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Media giornaliera", style = FuelType.fuelHeadline, color = Theme.textPrimary)
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(12.dp), tint = Theme.fat)
                Text("attivo", style = FuelType.fuelMicro, color = Theme.fat)
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(vertical = Space.XS),
            verticalAlignment = Alignment.Top,
        ) {
            // Four equal-weight columns in the order calories, protein, carbs, fat, each pairing
            // the plan value with the matching target.
            MacroLegendItem(Macro.CALORIES, result.dailyMacros.calories, targets.calories, "kcal", Modifier.weight(1f))
            MacroLegendItem(Macro.PROTEIN, result.dailyMacros.protein, targets.protein, "Prot", Modifier.weight(1f))
            MacroLegendItem(Macro.CARBS, result.dailyMacros.carbs, targets.carbs, "Carb", Modifier.weight(1f))
            MacroLegendItem(Macro.FAT, result.dailyMacros.fat, targets.fat, "Gras", Modifier.weight(1f))
        }

        HorizontalDivider(color = Theme.hairline)

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(12.dp), tint = Theme.ember)
            // Counts days in the plan and every line of its grocery list, e.g. "3 giorni · 18
            // articoli".
            Text(
                "${result.days.size} giorni · ${result.grocery.allLines.size} articoli",
                style = FuelType.fuelCaption,
                color = Theme.textSecondary,
            )
        }

        SecondaryButton("Vai alla spesa", icon = Icons.Filled.ShoppingCart, onClick = onOpenGrocery)
    }
}

/**
 * Draws a large value followed by a smaller "/target", then a colour dot for the macro and its
 * unit label.
 */
@Composable
private fun MacroLegendItem(
    macro: Macro, value: Double, target: Double, unit: String, modifier: Modifier = Modifier,
) {
    // Theme colours are read here into locals and then used inside the string builder.
    val textPrimary = Theme.textPrimary
    val textTertiary = Theme.textTertiary
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(buildAnnotatedString {
            withStyle(
                SpanStyle(color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = rounded),
            ) { append(value.toInt().toString()) }
            withStyle(
                SpanStyle(color = textTertiary, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = rounded),
            ) { append("/${target.toInt()}") }
        })
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).background(Theme.colorFor(macro), CircleShape))
            Text(unit, style = FuelType.fuelMicro, color = Theme.textSecondary)
        }
    }
}

/**
 * One pill per plan day, in plan order, in a row that scrolls sideways when the titles overflow;
 * tapping reports that day's index.
 */
@Composable
private fun DaySelector(result: MealPlanResult, selectedIndex: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.S),
        verticalAlignment = Alignment.Top,
    ) {
        result.days.forEachIndexed { i, day ->
            Box(Modifier.pressable(onClick = { onSelect(i) })) {
                Pill(day.title, selected = i == selectedIndex)
            }
        }
    }
}

@Composable
private fun DayMeals(result: MealPlanResult, selectedIndex: Int) {
    // Caps the index at the last day, e.g. index 5 kept from a 7-day plan becomes 2 for a 3-day
    // plan; getOrNull below then returns null only if there are no days.
    val safeIndex = selectedIndex.coerceAtMost(result.days.size - 1)
    // Crossfade keys on the index and may run the lambda for both the outgoing and incoming day,
    // so each pass looks up its own idx rather than safeIndex.
    Crossfade(targetState = safeIndex, animationSpec = Motion.smooth(), label = "planDay") { idx ->
        val day = result.days.getOrNull(idx) ?: return@Crossfade
        Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Both texts align on their baselines even though their font sizes differ.
                Text(
                    day.title,
                    style = FuelType.fuelHeadline,
                    color = Theme.textPrimary,
                    modifier = Modifier.alignByBaseline(),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "${day.macros.calories.toInt()} kcal",
                    style = FuelType.display(14.sp),
                    color = Theme.textSecondary,
                    modifier = Modifier.alignByBaseline(),
                )
            }

            MacroChipsRow(day.macros, false)

            // Empty prep notes are passed as null rather than as an empty string.
            day.meals.forEach { meal ->
                MealCardLarge(
                    MealDisplay.from(meal),
                    Modifier,
                    false,
                    meal.prepNote.ifEmpty { null },
                )
            }
        }
    }
}

@Composable
private fun PrepSection(result: MealPlanResult) {
    // Without prep steps the whole section, header included, is omitted.
    if (result.prepInstructions.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
        SectionHeader("Preparazione", "Batch cooking in ordine")
        Column(
            modifier = Modifier.fillMaxWidth().fuelCard(padding = Space.L),
        ) {
            // Steps are numbered from 1, and dividers go only between rows, e.g. 3 steps give 2
            // dividers.
            result.prepInstructions.forEachIndexed { i, step ->
                PlanInstructionRow(number = i + 1, text = step, symbol = null)
                if (i < result.prepInstructions.size - 1) {
                    HorizontalDivider(color = Theme.hairline)
                }
            }
        }
    }
}

@Composable
private fun StorageSection(result: MealPlanResult) {
    // Without storage notes the whole section is omitted.
    if (result.storageInstructions.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
        SectionHeader("Conservazione", "Mantieni tutto fresco")
        Column(
            modifier = Modifier.fillMaxWidth().fuelCard(padding = Space.L),
        ) {
            // Storage rows carry a snowflake icon instead of a number.
            result.storageInstructions.forEachIndexed { i, step ->
                PlanInstructionRow(number = null, text = step, symbol = Icons.Filled.AcUnit)
                if (i < result.storageInstructions.size - 1) {
                    HorizontalDivider(color = Theme.hairline)
                }
            }
        }
    }
}

/**
 * The round badge shows the number when one is given, else the symbol, else a check circle; the
 * text takes the remaining width.
 */
@Composable
private fun PlanInstructionRow(number: Int?, text: String, symbol: ImageVector?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Space.M),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(Theme.ember.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (number != null) {
                Text("$number", style = FuelType.display(14.sp), color = Theme.ember)
            } else {
                Icon(symbol ?: Icons.Filled.CheckCircle, null, modifier = Modifier.size(14.dp), tint = Theme.ember)
            }
        }
        Text(text, style = FuelType.fuelBody, color = Theme.textPrimary, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun GeneratingState() {
    // t runs from 0 to 1 over 700 ms and back again, forever, while this indicator is shown.
    val infinite = rememberInfiniteTransition(label = "planGenerating")
    val t by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(700, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "planGeneratingPulse",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Theme.surfaceFill(0.06f), CircleShape)
            .border(1.dp, Theme.hairline, CircleShape)
            .padding(horizontal = Space.L, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // t maps scale from 0.92 to 1.12 and alpha from 0.6 to 1.0, e.g. t = 0.5 gives 1.02 and
        // 0.8; the white tint gives opaque pixels for the brush to paint over.
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .scale(0.92f + 0.2f * t)
                .alpha(0.6f + 0.4f * t)
                .brushTint(Theme.emberGradient),
            tint = Color.White,
        )
        Text(
            "Preparo il piano…",
            style = FuelType.display(16.sp, FontWeight.SemiBold),
            color = Theme.textPrimary,
        )
    }
}

// Paints the brush over the drawn content, keeping only the content's pixels.
private fun Modifier.brushTint(brush: Brush): Modifier = this
    .graphicsLayer(alpha = 0.99f)
    .drawWithCache {
        onDrawWithContent {
            // The icon is drawn first so the brush has pixels to blend onto.
            drawContent()
            // SrcAtop keeps the brush only where pixels are already drawn, so the gradient takes
            // the icon's shape; the 0.99 alpha layer makes this blend inside an offscreen buffer
            // holding only the icon, not the background.
            drawRect(brush, blendMode = BlendMode.SrcAtop)
        }
    }
