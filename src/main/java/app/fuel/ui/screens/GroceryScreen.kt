/*
 * Renders a grocery checklist built from the app store's grocery items, grouped into sections,
 * with a progress bar, a completion banner and two header actions. GroceryScreen collects the item
 * list and the current plan from LocalAppStore, derives counts and a checked fraction, and hands
 * each section its own filtered list to SectionBlock, which draws one GroceryRow per item. Taps
 * never change the list here; they launch toggleGrocery, resetGroceryChecks or rebuildGrocery in a
 * coroutine scope tied to the composition, and the screen redraws when the store's flows emit.
 * Several icons are painted with the ember gradient through the brushTint modifier.
 */
package app.fuel.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fuel.model.AppTab
import app.fuel.model.GroceryItem
import app.fuel.model.GrocerySection
import app.fuel.ui.components.EmptyStateView
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.fuelCard
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Radius
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme

import kotlinx.coroutines.launch

/**
 * The when has no else branch, so adding an entry to GrocerySection will not compile until it is
 * given an icon here.
 */
private val GrocerySection.iconVector: ImageVector
    get() = when (this) {
        GrocerySection.PROTEINE -> Icons.Filled.SetMeal
        GrocerySection.CARBOIDRATI -> Icons.Filled.Grass
        GrocerySection.VERDURA_FRUTTA -> Icons.Filled.Spa
        GrocerySection.LATTICINI -> Icons.Filled.WaterDrop
        GrocerySection.EXTRA -> Icons.Filled.LocalDrink
    }

@Composable
fun GroceryScreen() {
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()
    // Each emission of the store's item list recomposes the whole screen, which recomputes the
    // counts, fraction and sections below.
    val items by store.groceryItems.collectAsState()
    val currentPlan by store.currentPlan.collectAsState()

    val total = items.size
    val checked = items.count { it.isChecked }
    // With 3 of 8 items checked this gives 0.375; the total > 0 guard turns an empty list into 0.0
    // instead of 0.0 / 0.0, which would be NaN.
    val fraction = if (total > 0) checked.toDouble() / total.toDouble() else 0.0
    // Requires at least one item, so an empty list never counts as complete.
    val allDone = total > 0 && checked == total
    // Only sections that hold at least one item are kept, ordered by their order value rather than
    // by enum declaration order.
    val sections = GrocerySection.entries
        .filter { s -> items.any { it.section == s } }
        .sortedBy { it.order }

    // animateIn starts false so the first frame targets 0. The effect then flips it once per entry
    // into composition, and the bar grows from empty to the current fraction. Later changes
    // animate from wherever the bar is.
    var animateIn by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { animateIn = true }
    val progress by animateFloatAsState(
        targetValue = if (animateIn) fraction.toFloat() else 0f,
        animationSpec = Motion.spring(),
        label = "groceryProgress",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.L)
            .padding(top = Space.S, bottom = TAB_BAR_CLEARANCE),
        verticalArrangement = Arrangement.spacedBy(Space.XL),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Column(verticalArrangement = Arrangement.spacedBy(Space.M), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Text("Spesa", style = FuelType.fuelTitle, color = Theme.textPrimary)
                    Text("$checked/$total presi", style = FuelType.fuelCaption, color = Theme.textSecondary)
                }
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(Space.S), verticalAlignment = Alignment.Top) {
                    // Reset is dimmed when nothing is checked; a dimmed HeaderActionButton
                    // attaches no click handler, so this lambda cannot run in that state.
                    HeaderActionButton(Icons.Filled.Replay, dimmed = checked == 0) {
                        scope.launch { resetGroceryChecks(store) }
                    }
                    // Rebuild is dimmed and unclickable without a plan; the let below still guards
                    // the null case because the plan is read again at tap time.
                    HeaderActionButton(Icons.Filled.Sync, dimmed = currentPlan == null) {
                        Haptics.tap()
                        currentPlan?.let { plan ->
                            scope.launch { rebuildGrocery(store, plan) }
                        }
                    }
                }
            }
            // The progress bar is hidden for an empty list, which shows the empty-state view
            // instead.
            if (total > 0) {
                ProgressCapsule(progress)
            }
        }

        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = Space.XXXL),
                contentAlignment = Alignment.TopStart,
            ) {
                EmptyStateView(
                    Icons.Filled.ShoppingCart,
                    "Lista vuota",
                    "Genera un piano nel tab Plan per riempire la spesa.",
                    "Vai a Plan",
                ) {
                    // The empty-state action only switches tabs by writing the store's selected
                    // tab; it does not build a plan itself.
                    store.selectedTab.value = AppTab.PLAN
                }
            }
        } else {
            // The banner is shown in addition to the sections, so checked items stay visible and
            // can still be unchecked.
            if (allDone) CompletedBanner(total = total)
            for (section in sections) {
                // Each section receives only its own items, in the order they appear in the
                // store's list; rows report the item id back, and the toggle runs asynchronously.
                SectionBlock(
                    section = section,
                    list = items.filter { it.section == section },
                    onItemClick = { id -> scope.launch { toggleGrocery(store, id) } },
                )
            }
        }
    }
}

@Composable
private fun HeaderActionButton(icon: ImageVector, dimmed: Boolean, onClick: () -> Unit) {
    // When dimmed, the clip and pressable modifiers are left out entirely, so the button takes no
    // taps. alpha applies to the whole box, fading background, border and icon together.
    Box(
        modifier = Modifier
            .size(40.dp)
            .alpha(if (dimmed) 0.5f else 1f)
            .background(Theme.surfaceFill(0.07f), CircleShape)
            .border(1.dp, Theme.hairline, CircleShape)
            .then(
                if (dimmed) Modifier
                else Modifier.clip(CircleShape).pressable(onClick = onClick)
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (dimmed) Theme.textTertiary else Theme.textPrimary,
        )
    }
}

@Composable
private fun ProgressCapsule(fraction: Float) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.dp)
            .clip(CircleShape)
            .background(Theme.surfaceFill(0.07f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill width is the fraction of the track, clamped so the fill stays within the track
        // even if the animated value strays outside 0..1.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .clip(CircleShape)
                .background(Theme.emberGradient),
        )
    }
}

@Composable
private fun CompletedBanner(total: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Theme.ember.copy(alpha = 0.12f), RoundedCornerShape(Radius.L))
            .border(1.dp, Theme.ember.copy(alpha = 0.35f), RoundedCornerShape(Radius.L))
            .padding(Space.L),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn white, then brushTint paints the gradient only over its opaque pixels,
        // so the check shows in the gradient colours.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(22.dp).brushTint(Theme.emberGradient),
            tint = Color.White,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text("Spesa completata 🎉", style = FuelType.fuelHeadline, color = Theme.textPrimary)
            Text("Hai preso tutti i $total articoli.", style = FuelType.fuelCaption, color = Theme.textSecondary)
        }
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun SectionBlock(
    section: GrocerySection,
    list: List<GroceryItem>,
    onItemClick: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.M), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Space.XS),
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = section.iconVector,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).brushTint(Theme.emberGradient),
                    tint = Color.White,
                )
            }
            Text(section.label, style = FuelType.fuelHeadline, color = Theme.textPrimary)
            // Badge with the section's item count, checked and unchecked alike.
            Text(
                text = list.size.toString(),
                color = Theme.textSecondary,
                style = FuelType.display(12.sp),
                modifier = Modifier
                    .background(Theme.surfaceFill(0.07f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
            Spacer(Modifier.weight(1f))
        }

        Column(
            modifier = Modifier.fillMaxWidth().fuelCard(Space.XS),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers go between rows only: for 3 items, indices 0 and 1 get one, and the last
            // row does not. The 44.dp start inset keeps them clear of the check icon column.
            for ((index, item) in list.withIndex()) {
                GroceryRow(item, onClick = { onItemClick(item.id) })
                if (index < list.size - 1) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 44.dp),
                        color = Theme.hairline,
                    )
                }
            }
        }
    }
}

@Composable
private fun GroceryRow(item: GroceryItem, onClick: () -> Unit) {
    // checkProgress moves between 0 and 1 when isChecked changes and drives the row fade, the icon
    // crossfade and the check's scale; text colour and strike-through switch at once.
    val checkProgress by animateFloatAsState(
        targetValue = if (item.isChecked) 1f else 0f,
        animationSpec = Motion.snappy(),
        label = "groceryCheck",
    )

    // pressable is applied before padding, so the padded area of the row is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick)
            .alpha(1f - 0.45f * checkProgress)
            .padding(horizontal = Space.M, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons sit stacked in the same box. At checkProgress 0.5 the empty circle is at 0.5
        // alpha, and the check is at 0.5 alpha and scale 0.4 + 0.6 × 0.5 = 0.7. At 1 only the
        // full-size check shows.
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
            // Outgoing: plain circle
            Icon(
                imageVector = Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(22.dp).alpha(1f - checkProgress),
                tint = Theme.textTertiary,
            )
            // Incoming: filled check that scales in
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .scale(0.4f + 0.6f * checkProgress)
                    .alpha(checkProgress)
                    .brushTint(Theme.emberGradient),
                tint = Color.White,
            )
        }

        Text(
            text = item.name,
            color = if (item.isChecked) Theme.textTertiary else Theme.textPrimary,
            style = FuelType.fuelBody,
            textDecoration = if (item.isChecked) TextDecoration.LineThrough else null,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )

        // The tnum feature gives digits equal widths, so quantities line up from row to row.
        Text(
            text = item.line.quantityLabel,
            color = if (item.isChecked) Theme.textTertiary else Theme.textSecondary,
            style = FuelType.display(14.sp, FontWeight.SemiBold).copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** Tints the content with [brush] using SrcAtop blending. */
private fun Modifier.brushTint(brush: Brush): Modifier =
    this
        .graphicsLayer(alpha = 0.99f)
        .drawWithCache { onDrawWithContent { drawContent(); drawRect(brush, blendMode = BlendMode.SrcAtop) } }
