package app.fuel.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.fuel.ui.theme.Theme

private fun fixTodayCardWithActionLambda58(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun fixTodayCardWithActionLambda59(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Chat bubble with three ember dots pulsing one after another. */
@Composable
private fun TypingIndicatorBubble() {
    // The smaller 6 dp bottom-left corner sets this bubble's left-side tail.
    val bubbleShape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier.clip(bubbleShape).background(Theme.surface)
                .border(1.dp, Theme.hairline, bubbleShape).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) { repeat(3) { TypingDot(it) } }
        Spacer(Modifier.width(36.dp))
    }
}

@Composable
private fun TypingDot(index: Int) {
    val t = rememberInfiniteTransition(label = "typingDot")
    // Each dot starts index * 160 ms late (0, 160, 320 ms), so the pulse runs left to right.
    // Reverse makes one grow-and-shrink cycle take 1100 ms.
    val s by t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(550), RepeatMode.Reverse, StartOffset(index * 160)),
        label = "typingDotT")
    // s runs from 0 to 1, giving scale 0.55 to 1.0 and alpha 0.45 to 1.0, so a dot never fully
    // vanishes.
    val scale = 0.55f + 0.45f * s
    val dotAlpha = 0.45f + 0.55f * s
    Box(
        modifier = Modifier.size(7.dp).graphicsLayer {
            scaleX = scale
            scaleY = scale
            alpha = dotAlpha
        }.clip(CircleShape).background(Theme.emberGradient),
    )
}
