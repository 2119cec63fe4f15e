/*
 * Shows a full-height bottom sheet that asks the app store for a dinner plan, pulses a loader
 * until the plan arrives, then animates the plan card in with add and regenerate buttons.
 * FixTodaySheet owns all state (plan, loading, revealed) and picks which of the two private
 * screens to show. FixReadyState turns the revealed flag into an animated 0-to-1 value that drives
 * scale, fade and offset. Regenerating resets revealed before loading, so the next plan animates
 * in from zero again. Adding applies the plan and hides the sheet before onDismiss removes it.
 */
package app.fuel.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseInOut
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.fuel.model.FixTodayPlan
import app.fuel.ui.components.FixTodayResultCard
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.PrimaryButton
import app.fuel.ui.components.SecondaryButton
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.Theme

import kotlinx.coroutines.launch

/**
 * Fix Today: pulsing loader while the plan is computed, then the plan in a result card with
 * rationale and Aggiungi / Rigenera actions.
 */
@Composable
fun FixTodaySheet(onDismiss: () -> Unit) {
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()
    // Skipping the half-expanded stop makes the sheet open straight to full height, and hide()
    // then animates it fully closed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Stays null until the first computeFix returns, which is why the content checks for null as
    // well as for loading.
    var plan by remember { mutableStateOf<FixTodayPlan?>(null) }
    // Starts true so the very first frame shows the loader rather than an empty ready state.
    var loading by remember { mutableStateOf(true) }
    var revealed by remember { mutableStateOf(false) }
    // Set by the first tap on Aggiungi so a second tap before the sheet closes adds nothing.
    var adding by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the sheet enters composition; regeneration does not come
    // back through here but runs in onRegen.
    LaunchedEffect(Unit) {
        plan = store.computeFix()
        loading = false
        Haptics.success()
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Theme.bg, contentColor = Theme.textPrimary) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.L)
                .padding(top = Space.XXL, bottom = Space.XXXL),
            verticalArrangement = Arrangement.spacedBy(Space.XL),
          horizontalAlignment = Alignment.Start,
        ) {
            // Copied into a local val because plan is a delegated var and cannot be smart-cast to
            // non-null directly.
            val p = plan
            if (loading || p == null) {
                FixLoadingState()
            } else {
                // Runs after FixReadyState has composed with revealed false, so the reveal
                // animation starts at 0 and then moves to 1. Leaving this branch while loading
                // disposes the effect, so it runs again for every new plan.
                LaunchedEffect(p) { revealed = true }
                FixReadyState(
                    plan = p,
                    revealed = revealed,
                    onAdd = { if (!adding) { adding = true; scope.launch { store.applyFix(p); Haptics.success(); sheetState.hide(); onDismiss() } } },
                    onRegen = { scope.launch { revealed = false; loading = true; Haptics.tap(); plan = store.computeFix(); loading = false; Haptics.success() } },
                )
            }
        }
    }
}

@Composable
private fun FixLoadingState() {
    // The transition lives only while the loader is composed and restarts each time loading
    // begins.
    val anim = rememberInfiniteTransition(label = "fixPulse")
    // With Reverse, t runs 0 to 1 over 900 ms and back again, giving a smooth breathing cycle
    // rather than a jump back to 0.
    val t by anim.animateFloat(0f, 1f, infiniteRepeatable(tween(900, easing = EaseInOut), RepeatMode.Reverse), label = "fixPulseT")
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.L),
    ) {
        Spacer(Modifier.height(80.dp))
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(120.dp)
                    .graphicsLayer {
                        // The halo grows from 0.9 at t=0 to 1.12 at t=1 while alpha drops from 1
                        // to 0.6, so it fades as it swells.
                        scaleX = 0.9f + t * 0.22f
                        scaleY = 0.9f + t * 0.22f
                        alpha = 1f - t * 0.4f
                    }
                    .background(Theme.ember.copy(alpha = 0.14f), CircleShape)
            )
            // The white tint only supplies opaque pixels; the gradient modifier then paints over
            // exactly those pixels.
            Icon(
                Icons.Filled.Bolt,
                null,
                tint = Color.White,
                modifier = Modifier
                    .size(44.dp)
                    .graphicsLayer {
                        // The icon swings 0.94 to 1.08, a smaller range than the halo, so the halo
                        // visibly pulses around it.
                        scaleX = 0.94f + t * 0.14f
                        scaleY = 0.94f + t * 0.14f
                    }
                    .emberGradientIconTint(Theme.emberGradient),
            )
        }
        Text("Calcolo la cena giusta…", style = FuelType.fuelHeadline, color = Theme.textPrimary)
        Text(
            "Sto bilanciando proteine e calorie rimaste per chiudere la giornata.",
          textAlign = TextAlign.Center,
            color = Theme.textSecondary,
            style = FuelType.fuelBody,
            modifier = Modifier.padding(horizontal = Space.XL),
        )
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun FixReadyState(plan: FixTodayPlan, revealed: Boolean, onAdd: () -> Unit, onRegen: () -> Unit) {
    // The animation starts at whatever the first target is, which is why the caller keeps revealed
    // false until this composes.
    val revealMotion by animateFloatAsState(if (revealed) 1f else 0f, Motion.reveal(), label = "fixReveal")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.L), horizontalAlignment = Alignment.Start) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Bolt,
                    null,
                    tint = Color.White,
                    modifier = Modifier
                        .size(22.dp)
                        .emberGradientIconTint(Theme.emberGradient),
                )
                Text("Fix Today", style = FuelType.fuelTitle, color = Theme.textPrimary)
            }
            Text(
                "La cena per chiudere la giornata",
                color = Theme.textSecondary,
                style = FuelType.fuelCallout,
            )
        }

        // Example: at revealMotion 0 the card is 90% size, invisible and 24 dp lower; at 0.5 it is
        // 95%, half opaque and 12 dp lower; at 1 it sits unchanged.
        Box(
            Modifier.fillMaxWidth().graphicsLayer { scaleX = 0.9f + revealMotion * 0.1f; scaleY = 0.9f + revealMotion * 0.1f; alpha = revealMotion; translationY = (1f - revealMotion) * 24.dp.toPx() }
        ) { FixTodayResultCard(plan) }

        // An empty rationale takes no space in the column. A non-empty one fades with the card but
        // does not scale or move.
        if (plan.rationale.isNotEmpty()) {
            Text(
                plan.rationale,
                color = Theme.textSecondary,
                style = FuelType.fuelBody,
                modifier = Modifier.graphicsLayer { alpha = revealMotion },
            )
        }

        Column(Modifier.padding(top = Space.S), verticalArrangement = Arrangement.spacedBy(Space.M), horizontalAlignment = Alignment.Start) {
            // Both buttons stay enabled during the reveal; their actions come entirely from the
            // lambdas built in FixTodaySheet.
            PrimaryButton("Aggiungi al diario", Icons.Filled.CheckCircle, onClick = onAdd)
            SecondaryButton("Rigenera", Icons.Filled.AutoAwesome, onClick = onRegen)
        }
    }
}

/** Paints the brush over the drawn icon content (SrcAtop), so the icon takes the gradient as its color. */
private fun Modifier.emberGradientIconTint(brush: Brush): Modifier = this
    .graphicsLayer { alpha = 0.99f }
    .drawWithCache { onDrawWithContent { drawContent(); drawRect(brush = brush, blendMode = BlendMode.SrcAtop) } }
