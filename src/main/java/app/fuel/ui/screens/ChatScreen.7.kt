package app.fuel.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.Theme

/**
 * Stateless: text, focus and send handling all come from the caller.
 */
@Composable
private fun Composer(
    input: String,
    onValueChange: (String) -> Unit,
    focused: Boolean,
    requester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    onSend: () -> Unit,
) {
    // Trimmed, so whitespace-only input such as "   " leaves sending disabled, while the
    // placeholder check below tests the raw text.
    val canSend = input.trim().isNotEmpty()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Pill glass field: BasicTextField con FocusRequester.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(CircleShape)
                .background(Theme.surfaceHi)
                .border(1.dp,
                    if (focused) Theme.ember.copy(alpha = 0.5f) else Theme.hairline,
                    CircleShape)
                .padding(horizontal = Space.L, vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Focus is hoisted: the caller owns the focused flag that drives the ember border. The
            // field grows to four lines, and the Row's bottom alignment keeps the button level
            // with the last line.
            BasicTextField(
                value = input,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .onFocusChanged { onFocusChange(it.isFocused) },
                textStyle = FuelType.fuelBody.copy(color = Theme.textPrimary),
                cursorBrush = SolidColor(Theme.ember),
                maxLines = 4,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // Tests the untrimmed text, so a single space hides the placeholder even
                        // though send stays disabled.
                        if (input.isEmpty()) {
                            Text("Dì cosa hai mangiato…",
                                color = Theme.textTertiary,
                                style = FuelType.fuelBody,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        // Drawn after the placeholder in the same Box, so typed text and cursor
                        // sit on top of it.
                        inner()
                    }
                },
            )
        }

        // Send button — scale + ember shadow/gradient quando canSend, altrimenti
        // pulsante neutro filled.surfaceFill(.06).
        val sendAlpha by animateFloatAsState(
            targetValue = if (canSend) 1f else 0.92f,
            animationSpec = Motion.snappy(), label = "sendScale")
        // sendAlpha is a scale factor, not an opacity: when disabled the 46dp button draws at
        // 0.92, about 42dp, and layout still reserves 46dp. The shadow comes before clip, with
        // clip = false, so the glow falls outside the circle. When input is blank, pressable gets
        // null instead of onSend.
        Box(
            modifier = Modifier
                .size(46.dp)
                .graphicsLayer { scaleX = sendAlpha; scaleY = sendAlpha }
                .then(
                    if (canSend) Modifier
                        .shadow(elevation = 10.dp, shape = CircleShape,
                            clip = false,
                            spotColor = Color(0xFFFF7A18).copy(alpha = 0.45f))
                    else Modifier
                )
                .clip(CircleShape)
                .then(
                    if (canSend) Modifier.background(Theme.emberGradient)
                    else Modifier.background(Theme.surfaceFill(0.06f))
                )
                .pressable(onClick = if (canSend) onSend else null),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Invia",
                modifier = Modifier.size(20.dp),
                tint = if (canSend) Color(0xFF1A0E00) else Theme.textTertiary,
            )
        }
    }
}
