/*
 * Shows the diary of logged meals as day sections, each laid out as a two-column masonry of photo
 * tiles. DiarioScreen collects the store's meal list, and buildDayBuckets drops planned meals and
 * groups the rest by local midnight. Each bucket goes to DiarioDaySection, which splits its meals
 * between the columns with balancedColumns and draws each one with DiarioTile. tileHeight is used
 * both when balancing the columns and when sizing a tile, so the column estimates match the real
 * tiles. The openMeal state in DiarioScreen is shared in two ways: it drives the detail overlay,
 * and it hides the matching tile while the overlay is open.
 */
package app.fuel.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fuel.model.AppTab
import app.fuel.model.Meal
import app.fuel.ui.components.EmptyStateView
import app.fuel.ui.components.DishArtView
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.LocalDishImageCache
import app.fuel.ui.components.MacroChipsRow
import app.fuel.ui.components.MealDisplay
import app.fuel.ui.components.fuelCard
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelDate
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.roundToInt

/** Tile heights; each meal picks one from its image seed. */
private val TILE_HEIGHTS = listOf(152.dp, 186.dp, 224.dp)

/** Logged (not planned) meals grouped by local day, newest day first, newest meal first within a day. */
private fun buildDayBuckets(allMeals: List<Meal>): List<DayBucket> {
    // One Calendar in the default time zone is reused by every startOfDay call, so each call
    // overwrites the last. For example, a meal at 14:30 maps to 00:00 of the same local day, and
    // every meal of that day shares that key.
    val calendar = Calendar.getInstance()
    fun startOfDay(millis: Long): Long {
        calendar.timeInMillis = millis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
    // groupBy keeps the order in which keys first appear, so the last sort by day is what puts the
    // newest day first. The meals inside each bucket are sorted on their own.
    return allMeals
        .filter { !it.isPlanned }
        .groupBy { startOfDay(it.loggedAt) }
        .map { (day, meals) -> DayBucket(day, meals.sortedByDescending { it.loggedAt }) }
        .sortedByDescending { it.day }
}

/**
 * abs keeps the index from going negative, and the modulo maps any seed onto the three heights.
 * For example, seed -7 gives 7 % 3 = 1, which is 186.dp. The same meal always gets the same
 * height.
 */
private fun tileHeight(meal: Meal): Dp = TILE_HEIGHTS[abs(meal.imageSeed) % TILE_HEIGHTS.size]

/** Distributes meals over [count] columns, each meal going to the currently shortest one. */
private fun balancedColumns(meals: List<Meal>, count: Int, rowSpacing: Dp): List<List<Meal>> {
    // count must be at least 1, because column 0 is always the first candidate. The heights are in
    // dp and estimate how tall each column has grown so far.
    val columns = List(count) { ArrayList<Meal>() }
    val heights = FloatArray(count)
    for (meal in meals) {
        var shortest = 0
        // Only a strictly smaller height replaces the current pick, so ties go to the lowest
        // index. With two columns and tiles of 152, 224 and 186 dp, the first goes left, the
        // second goes right (0 is less than 152+s), and the third goes left again (152+s is less
        // than 224+s).
        for (c in 1 until count) {
            if (heights[c] < heights[shortest]) shortest = c
        }
        columns[shortest].add(meal)
        // The row spacing is added with each tile to mirror the spacedBy gaps in the rendered
        // column. Without it, columns with many short tiles would be underestimated.
        heights[shortest] += (tileHeight(meal) + rowSpacing).value
    }
    return columns
}

/**
 * Diary: logged meals (planned ones excluded) grouped by day, newest first, with daily
 * totals. Tapping a tile opens [MealDetailOverlay].
 */
@Composable
fun DiarioScreen() {
    val store = LocalAppStore.current
    // Any new emission of store.meals recomposes the screen and changes the meals value that keys
    // the memo below.
    val meals by store.meals.collectAsState()
    // Meal shown in the detail overlay; null when closed.
    var openMeal by remember { mutableStateOf<Meal?>(null) }

    // The buckets are rebuilt only when the meals value changes, not on every recomposition, such
    // as when the overlay opens.
    val grouped = remember(meals) { buildDayBuckets(meals) }

    // A Box lets the overlay, composed after the scrolling column, draw on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // verticalScroll comes before padding, so the padding sits inside the scrolled content.
        // The bottom clearance therefore lets the last tile scroll above the tab bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.L)
                .padding(top = Space.S, bottom = TAB_BAR_CLEARANCE),
            verticalArrangement = Arrangement.spacedBy(Space.XL),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Diario", style = FuelType.fuelTitle, color = Theme.textPrimary)
                Text(
                    "Tutto quello che hai mangiato",
                    style = FuelType.fuelCaption,
                    color = Theme.textSecondary,
                )
            }

            // This branch is also taken when every stored meal is planned, because buildDayBuckets
            // filters planned meals out.
            if (grouped.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().fuelCard(padding = Space.S)) {
                    // The action switches the selected tab to chat by writing store.selectedTab.
                    EmptyStateView(
                        icon = Icons.Filled.Restaurant, title = "Ancora niente",
                        message = "Quello che registri appare qui, giorno per giorno, con le sue foto.",
                        actionLabel = "Apri la chat",
                        onAction = { Haptics.tap(); store.selectedTab.value = AppTab.CHAT },
                    )
                }
            } else {
                // Passing the open meal's id lets the section hide that meal's tile while the
                // overlay shows it.
                grouped.forEach { group ->
                    DiarioDaySection(
                        group = group,
                        openId = openMeal?.id,
                        onMealClick = { openMeal = it },
                    )
                }
            }
        }

        // Closing the overlay sets openMeal to null. That removes the overlay and restores the
        // hidden tile's alpha in the same recomposition.
        openMeal?.let { meal ->
            MealDetailOverlay(meal = meal, onClose = { openMeal = null })
        }
    }
}

/**
 * One day section: the day label with its total kcal, the macro chips, then a
 * two-column masonry where every meal goes to the shortest column (by accumulated
 * estimated height).
 */
@Composable
private fun DiarioDaySection(group: DayBucket, openId: String?, onMealClick: (Meal) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.M)) {
        // Both texts align by baseline, so the headline and the larger kcal figure sit on one
        // line. The weighted Spacer pushes the total to the right edge.
        Row(Modifier.fillMaxWidth()) {
            Text(
                FuelDate.relativeDayLabel(group.day),
                modifier = Modifier.alignByBaseline(),
                style = FuelType.fuelHeadline,
                color = Theme.textPrimary,
            )
            Spacer(Modifier.weight(1f))
            // The "tnum" feature gives tabular figures, so the digit widths stay equal from day to
            // day.
            Text(
                "${group.total.calories.roundToInt()} kcal",
                style = FuelType.display(20.sp).copy(fontFeatureSettings = "tnum"),
                color = Theme.ember,
                modifier = Modifier.alignByBaseline(),
            )
        }
        MacroChipsRow(group.total, false, true)

        // The column split is memoized on the day's meal list. It uses Space.M, the same gap the
        // columns use below, so the estimated heights track the laid-out ones.
        val columns = remember(group.meals) { balancedColumns(group.meals, 2, Space.M) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.M),
            verticalAlignment = Alignment.Top,
        ) {
            // Each column has weight 1f, so the columns share the width equally. Top alignment
            // starts both columns at the same edge.
            for (column in columns) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Space.M),
                ) {
                    for (meal in column) {
                        // The open meal's tile keeps its place but is hidden while the overlay shows it.
                        DiarioTile(
                            meal = meal,
                            height = tileHeight(meal),
                            modifier = Modifier.alpha(if (openId == meal.id) 0f else 1f),
                            onClick = { Haptics.tap(); onMealClick(meal) },
                        )
                    }
                }
            }
        }
    }
}

/** One diary tile: fixed height, photo (or dish art while none is cached), kcal pill at the bottom-right. */
@Composable
private fun DiarioTile(
    meal: Meal,
    height: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val cache = LocalDishImageCache.current
    val display = remember(meal) { MealDisplay.from(meal) }
    // Keying on imageSeed starts ensure once per seed instead of on every recomposition. A new
    // seed cancels and restarts it.
    LaunchedEffect(display.imageSeed) {
        cache.ensure(display.imageSeed, display.name, display.items.map { it.name }, true)
    }
    // This is read during composition. While it is null, the tile shows dish art instead of a
    // photo.
    val remotePhoto = cache.cached(display.imageSeed)

    val shape = RoundedCornerShape(22.dp)
    // BottomEnd alignment places the kcal pill. The Crossfade fills the whole box, so it ignores
    // the alignment.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .pressable { onClick() },
        contentAlignment = Alignment.BottomEnd,
    ) {
        // The fade is keyed only on whether a photo exists, so it animates once, from art to
        // photo. The inner null check covers the outgoing content being recomposed during the
        // fade, and it also lets the compiler treat remotePhoto as non-null.
        Crossfade(
            targetState = remotePhoto != null,
            animationSpec = Motion.smooth(),
            label = "diarioTilePhoto",
        ) { hasPhoto ->
            if (hasPhoto && remotePhoto != null) {
                // Whole dish fitted inside the tile, rounded by the tile's clip.
                Image(bitmap = remotePhoto, contentDescription = display.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(6.dp))
            } else {
                // The art gets its own clip and hairline border, while the photo path is inset
                // with padding instead.
                DishArtView(
                    seed = display.imageSeed,
                    summary = display.macros,
                    focusEmoji = display.focusEmoji,
                    compact = false,
                    modifier = Modifier.fillMaxSize().clip(shape).border(1.dp, Theme.hairline, shape),
                )
            }
        }
        // Declared last, the pill draws above the image. The first padding sets it off from the
        // tile's corner, and the second sets the space between its border and its text.
        Text(
            "${display.macros.calories.roundToInt()} kcal",
            style = FuelType.display(11.sp),
            color = Theme.textPrimary,
            modifier = Modifier
                .padding(8.dp)
                .background(Theme.surface.copy(alpha = 0.85f), CircleShape)
                .border(1.dp, Theme.hairline, CircleShape)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
