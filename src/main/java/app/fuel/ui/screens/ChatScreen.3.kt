package app.fuel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageD
import app.fuel.model.ChatRole
import app.fuel.model.FixTodayPlan
import app.fuel.ui.components.MealCardLarge
import app.fuel.ui.components.MealDisplay
import app.fuel.ui.components.PlanSummaryCardView

// Lays out one chat message as a user or assistant row and its optional card.
@Composable
private fun ChatMessageRow(
    d: ChatMessageD,
    s: String?,
    onMealClick: (String) -> Unit,
    onFixToday: (FixTodayPlan) -> Unit,
    onPlanClick: () -> Unit,
) {
    when (d.role) {
        ChatRole.USER -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The weighted spacer pushes the bubble to the right edge and always leaves at least
            // 48dp free on its left.
            Spacer(Modifier.weight(1f).widthIn(min = 48.dp))
            UserBubble(d.text)
        }
        ChatRole.ASSISTANT -> Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Card-only replies skip the bubble, so no empty bubble is drawn above the card.
            if (d.text.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // fill = false lets the bubble shrink to its text, while the weight caps it at
                    // the width left after the 36dp spacer.
                    AssistantBubble(d.text, Modifier.weight(1f, fill = false))
                    Spacer(Modifier.width(36.dp))
                }
            }
            when (val p = d.payload) {
                is ChatCardPayload.MealCard -> {
                    // With no linked id the card gets no click handler and is never hidden.
                    val targetId = d.linkedMealId
                    // Hiding through alpha keeps the card's space in the layout, so nothing below
                    // shifts when it disappears.
                    MealCardLarge(
                        meal = MealDisplay.from(p.meal),
                        showHeart = true,
                        showConfidence = true,
                        onClick = targetId?.let { { onMealClick(it) } },
                        modifier = Modifier
                            .padding(end = 8.dp)
                            // The card is invisible while its linked meal id equals s.
                            .graphicsLayer { alpha = if (targetId != null && targetId == s) 0f else 1f },
                    )
                }
                is ChatCardPayload.FixToday -> {
                    FixTodayCardWithAction(p.plan, onFixToday, Modifier.padding(end = 8.dp))
                }
                is ChatCardPayload.Plan -> {
                    Box(modifier = Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
                        PlanSummaryCardView(p.card, onPlanClick)
                    }
                }
                // A message with no payload shows only its text bubble.
                null -> {}
            }
        }
    }
}
