package app.fuel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.fuel.model.FixTodayPlan
import app.fuel.ui.components.FixTodayResultCard
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Theme
import app.fuel.ui.theme.rounded

/**
 * Shadow comes before clip so it draws outside the clipped shape. Both use the same shape, with
 * the small bottom-right corner marking the user's side.
 */
@Composable private fun UserBubble(text: String) = Text(
    text,
    color = Color(0xFF1A0E00),
    style = FuelType.fuelBody,
    modifier = Modifier
        .widthIn(max = 300.dp)
        .shadow(
            8.dp, RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp), spotColor = Color(0xFFFF7A18).copy(alpha = 0.3f)
        )
        .clip(RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp))
        .background(Theme.emberGradient)
        .padding(horizontal = 16.dp, vertical = 11.dp),
)

/**
 * The 6dp bottom-left corner marks the assistant's side. The border reuses the clip shape so its
 * outline follows the rounded edges.
 */
@Composable private fun AssistantBubble(text: String, modifier: Modifier = Modifier) = Text(
    text,
    color = Theme.textPrimary,
    style = FuelType.fuelBody,
    modifier = modifier
        .clip(RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp))
        .background(Theme.surface)
        .border(1.dp, Theme.hairline, RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp))
        .padding(horizontal = 16.dp, vertical = 11.dp),
)

/** Card della proposta di oggi + pulsante di aggiunta al diario. */
@Composable private fun FixTodayCardWithAction(
    plan: FixTodayPlan,
    onAdd: (FixTodayPlan) -> Unit,   // (Aggiunge al diario)
    modifier: Modifier = Modifier,
) {
    var added by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FixTodayResultCard(plan, false)
        // One tint drives icon and label, so both switch to the fat color together after adding.
        val tint = if (added) Theme.fat else Theme.ember
        Row(
            Modifier
                .fillMaxWidth()
                .pressable(onClick = if (added) null else {{
                    // Once added is true the row gets a null click handler, so one card can't add
                    // the same plan twice. Added is held with remember only, so it resets if the
                    // card leaves composition.
                    Haptics.success(); onAdd(plan); added = true
                }})
                .clip(CircleShape)
                .background(Theme.surfaceFill(0.06f))
                .border(1.dp, if (added) Theme.fat.copy(alpha = 0.35f) else Theme.hairlineStrong, CircleShape)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text beside it carries the same meaning.
            Icon(if (added) Icons.Filled.CheckCircle else Icons.Filled.AddCircle, null, Modifier.size(16.dp), tint = tint)
            Text(
                if (added) "Aggiunto al diario" else "Aggiungi al diario",
                color = tint, style = TextStyle(fontFamily = rounded, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
