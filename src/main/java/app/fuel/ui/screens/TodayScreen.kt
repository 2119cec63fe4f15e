/*
 * Builds the Today screen from the store's meals and profile. It keeps only the meals logged
 * during the current local day, sums their macros, and derives ring progress, remaining kcal and
 * one Italian advice line. A scrolling column shows the header, hero card, next-move card, a
 * button that opens the fix sheet, and today's meal cards. Tapping a card sets selectedMeal, which
 * hides that card and fades a detail overlay in above the column. detailMeal keeps the last
 * selected meal so the overlay still has content while it animates out.
 */
package app.fuel.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.fuel.model.AppTab
import app.fuel.model.Macro
import app.fuel.model.MacroSummary
import app.fuel.model.Meal
import app.fuel.ui.components.AnimatedNumberText
import app.fuel.ui.components.EmptyStateView
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.MacroBarRow
import app.fuel.ui.components.MealCardLarge
import app.fuel.ui.components.MealDisplay
import app.fuel.ui.components.Pill
import app.fuel.ui.components.PrimaryButton
import app.fuel.ui.components.ProgressRing
import app.fuel.ui.components.SectionHeader
import app.fuel.ui.components.fuelCard
import app.fuel.ui.theme.FuelDate
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Radius
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme
import java.util.Calendar
import kotlin.math.max
import kotlin.math.roundToInt

/** Today — hero ring + section + detail overlay + fix sheet. */
@Composable
fun TodayScreen() {
    val store = LocalAppStore.current
    // collectAsState recomposes the whole screen each time the meals or profile flow emits, so
    // every derived value below is recomputed on that pass.
    val meals by store.meals.collectAsState()
    val profile by store.profile.collectAsState()
    // selectedMeal drives two things: whether the overlay is visible, and which list card is drawn
    // at zero alpha.
    var selectedMeal by remember { mutableStateOf<Meal?>(null) }
    var showFixSheet by remember { mutableStateOf(false) }
    // Starts false so the first frame draws the ring, the kcal number and the macro bars at zero.
    // The LaunchedEffect then flips it to true, which animates them up to their real values.
    var animatedShown by remember { mutableStateOf(false) }

    // The day window is computed against the clock at each recomposition, using isToday's
    // local-midnight bounds.
    val todayMeals = meals.filter { isToday(it.loggedAt) }
    // Folding from MacroSummary.zero means an empty day gives all-zero totals, not an error.
    val summary = todayMeals.fold(MacroSummary.zero) { acc, m -> acc + m.macros }
    val targets = profile.targetMacros
    // The ratio is not clamped: 2500 kcal eaten against a 2000 target gives 1.25. A target of zero
    // or less gives 0.0, which avoids dividing by zero.
    val progress = if (targets.calories > 0) summary.calories / targets.calories else 0.0
    // Remaining kcal clamped at zero — never a nonsense negative.
    val remainingKcal = max(0, (targets.calories - summary.calories).roundToInt())

    // Clamped like remainingKcal, so surplus protein counts as a gap of 0 and never as a negative
    // value.
    val proteinGap = max(0.0, targets.protein - summary.protein)
    // Branches are checked in order, so a protein gap wins over calories. With a protein target of
    // 140 and 100 eaten, the gap of 40 picks the first message whatever kcal remain. With a gap of
    // 10 and 600 kcal left, the second message is chosen. toInt truncates, so a gap of 25.8 is
    // shown as 25g.
    val insight = when {
        proteinGap > 25 -> "Punta a ${proteinGap.toInt()}g di proteine a cena, tieni i grassi leggeri."
        remainingKcal > 200 -> "Sei in linea sulle proteine. Hai ancora $remainingKcal kcal: aggiungi carboidrati di qualità."
        else -> "Giornata centrata. Mantieni le porzioni e idratati bene."
    }

    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { if (!animatedShown) animatedShown = true }

    Box(Modifier.fillMaxSize()) {
        // The bottom padding of TAB_BAR_CLEARANCE lets the last meal card scroll clear of the tab
        // bar. statusBarsPadding sits inside the scroll modifier, so the inset scrolls away with
        // the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = Space.L)
                .padding(top = Space.S, bottom = TAB_BAR_CLEARANCE),
            verticalArrangement = Arrangement.spacedBy(Space.XL),
        ) {
            TodayHeader(trainingDays = profile.trainingDaysPerWeek)

            TodayHeroCard(summary = summary, target = targets, progress = progress, remaining = remainingKcal, show = animatedShown)

            NextMoveCard(insightText = insight)

            // Only sets the flag. The sheet itself is composed after the Box, at the end of
            // TodayScreen.
            PrimaryButton("Fix Today", Icons.Filled.Bolt, onClick = { showFixSheet = true })

            Column(verticalArrangement = Arrangement.spacedBy(Space.L)) {
                SectionHeader(
                    title = "Oggi",
                    caption = "${todayMeals.size} ${if (todayMeals.size == 1) "pasto registrato" else "pasti registrati"}",
                )
                if (todayMeals.isEmpty()) {
                    Box(Modifier.fillMaxWidth().fuelCard(Space.S, Radius.L)) {
                        EmptyStateView(
                            icon = Icons.Filled.Restaurant,
                            title = "Ancora niente oggi",
                            message = "Scrivi cosa hai mangiato e lo registro per te in pochi secondi.",
                            actionLabel = "Apri la chat",
                            onAction = { Haptics.tap(); store.selectedTab.value = AppTab.CHAT },
                        )
                    }
                } else {
                    todayMeals.forEach { meal ->
                        MealCardLarge(
                            meal = MealDisplay.from(meal),
                            time = FuelDate.time(meal.loggedAt),
                            showChevron = true,
                            onClick = { selectedMeal = meal },
                            // Hide the original while its overlay morphs above, preserving layout slot.
                            modifier = Modifier.alpha(if (selectedMeal?.id == meal.id) 0f else 1f),
                        )
                    }
                }
            }
        }

        // Keep last non-null meal around so overlay content doesn't disappear during exit.
        var detailMeal by remember { mutableStateOf<Meal?>(null) }
        val selected = selectedMeal
        // Compares by reference, so a new Meal instance replaces detailMeal even when its id is
        // the same. The write happens during composition, and detailMeal is never set back to
        // null.
        if (selected != null && selected !== detailMeal) {
            detailMeal = selected
        }

        // Detail overlay — fade + scale.
        AnimatedVisibility(
            visible = selectedMeal != null,
            enter = fadeIn(Motion.spring()) + scaleIn(Motion.spring(), initialScale = 0.92f),
            exit = fadeOut(Motion.spring()) + scaleOut(Motion.spring(), targetScale = 0.92f),
            modifier = Modifier.zIndex(10f),
        ) {
            // Reads detailMeal, not selectedMeal. During the exit animation selectedMeal is
            // already null, but the content must still draw.
            val current = detailMeal
            if (current != null) {
                // Dismissal clears selectedMeal. That starts the fade-and-scale exit and restores
                // the list card's alpha at the same time.
                MealDetailOverlay(meal = current, onClose = { selectedMeal = null })
            }
        }
    }

    // Composed outside the Box, so the sheet does not depend on the column's scroll or the
    // overlay's zIndex.
    if (showFixSheet) {
        FixTodaySheet(onDismiss = { showFixSheet = false })
    }
}

// MARK: - Header

@Composable
 private fun TodayHeader(trainingDays: Int) {
    // The weighted Spacer takes up all free width, which pushes the training-days pill to the
    // trailing edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The white tint gives the icon opaque pixels. emberGradientTint then paints the
                // gradient only where those pixels exist.
                Icon(
                    Icons.Filled.LocalFireDepartment,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier
                        .size(22.dp)
                        .emberGradientTint(Theme.emberGradient),
                )
                Text("Fuel", style = FuelType.fuelTitle, color = Theme.textPrimary)
            }
            Text(FuelDate.longToday(), style = FuelType.fuelCaption, color = Theme.textSecondary)
        }
        Spacer(Modifier.weight(1f))
        Pill(text = "$trainingDays allenamenti", icon = Icons.Filled.Bolt)
    }
}

// MARK: - Hero card

@Composable
 private fun TodayHeroCard(
    summary: MacroSummary,
    target: MacroSummary,
    progress: Double,
    remaining: Int,
    show: Boolean,
) {
    // Animates from 0 toward progress once show turns true. Later changes in progress animate from
    // the current ring value, not from zero.
    val ringProgress by animateFloatAsState(
        targetValue = if (show) progress.toFloat() else 0f,
        animationSpec = Motion.reveal(),
        label = "ringProgress",
    )

    Column(
        modifier = Modifier.fillMaxWidth().fuelCard(Space.XL, Radius.XL),
        verticalArrangement = Arrangement.spacedBy(Space.L),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            contentAlignment = Alignment.Center,
        ) {
            ProgressRing(
                progress = ringProgress,
                modifier = Modifier.size(188.dp),
                strokeWidth = 16.dp,
            )

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Held at 0.0 until show is true, so the number animates up together with the
                // ring.
                AnimatedNumberText(
                    value = if (show) summary.calories else 0.0,
                    style = FuelType.display(size = 46.sp, weight = FontWeight.ExtraBold),
                    color = Theme.textPrimary,
                )
                Text(
                    text = "/ ${target.calories.toInt()} kcal",
                    style = FuelType.fuelCallout,
                    color = Theme.textSecondary,
                )
                // remaining is already clamped at zero by the caller, so this never reads as a
                // negative amount.
                Text(
                    text = "$remaining rimaste",
                    style = FuelType.fuelCaption,
                    color = Theme.ember,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
            // Each bar gets the amount eaten and the target for one macro. All three share the
            // same animate flag as the ring.
            MacroBarRow(Macro.PROTEIN, summary.protein, target.protein, "Proteine", revealed = show)
            MacroBarRow(Macro.CARBS, summary.carbs, target.carbs, "Carboidrati", revealed = show)
            MacroBarRow(Macro.FAT, summary.fat, target.fat, "Grassi", revealed = show)
        }
    }
}

// MARK: - Next move card

@Composable
 private fun NextMoveCard(insightText: String) {
    // The border comes before fuelCard in the modifier chain, so it is drawn with the same
    // Radius.L corners the card uses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                Theme.ember.copy(alpha = 0.25f),
                RoundedCornerShape(Radius.L),
            )
            .fuelCard(Space.L, Radius.L, Theme.surfaceHi),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.Top,
    ) {
        // A 44dp circle with a faint ember fill, behind the gradient-tinted sparkle icon.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(Theme.ember.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.AutoAwesome,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .size(20.dp)
                    .emberGradientTint(Theme.emberGradient),
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Prossima mossa", style = FuelType.fuelHeadline, color = Theme.textPrimary)
            // Shows the text chosen by the when in TodayScreen.
            Text(insightText, style = FuelType.fuelBody, color = Theme.textSecondary)
        }
    }
}

// MARK: - Helpers

private fun isToday(millis: Long): Boolean {
    // Calendar.getInstance uses the current time and the default time zone. Zeroing hour, minute,
    // second and millisecond moves it to local midnight at the start of today.
    val startCal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val start = startCal.timeInMillis
    // Adds one calendar day instead of a fixed 24 hours. The end is then the next local midnight
    // even on days that are 23 or 25 hours long, and the year rolls over correctly on 31 December.
    startCal.add(Calendar.DAY_OF_YEAR, 1)
    val end = startCal.timeInMillis
    // The range is half-open: a meal logged exactly at today's midnight counts, and one logged at
    // the next midnight does not.
    return millis in start until end
}

// MARK: - Ember gradient tint

private fun Modifier.emberGradientTint(brush: Brush): Modifier = this.graphicsLayer(alpha = 0.99f).drawWithCache {
    // The 0.99 alpha on graphicsLayer makes Compose draw into an offscreen layer. Because of this,
    // SrcAtop blends only with the icon pixels drawn in the layer, not with whatever lies behind
    // it.
    onDrawWithContent {
        drawContent()
        // SrcAtop keeps the destination's alpha, so the gradient fills only the icon's shape and
        // replaces its white colour.
        drawRect(brush = brush, blendMode = BlendMode.SrcAtop)
    }
}
