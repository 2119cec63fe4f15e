/*
 * Draws a floating, rounded tab bar with one equal-width button per AppTab entry and a translucent
 * capsule that slides behind the selected one. FuelTabBar splits its measured width by the number
 * of entries and animates the capsule's x offset to the selected slot, while each TabButton takes
 * one equal weighted share of a full-width Row, so capsule and buttons line up. Selection is not
 * stored here: the caller must pass the new tab back as selection for the capsule and highlight to
 * move.
 */
package app.fuel.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.fuel.model.AppTab
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.LocalFuelDark
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Theme
import app.fuel.ui.theme.rounded

/**
 * Custom floating pill tab bar with animated ember selection capsule,
 * gradient icon tint, and haptic feedback.
 */
@Composable
fun FuelTabBar(
    selection: AppTab,
    onSelect: (AppTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dark flag picks a deeper shadow elevation and a stronger spot-colour alpha.
    val isDark = LocalFuelDark.current
    val tabs = AppTab.entries

    // Shadow comes before clip, with clip = false, so the shadow is drawn outside the pill. The
    // last padding is inner padding, so maxWidth below is the content width inside it.
    BoxWithConstraints(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .padding(bottom = 6.dp)
            .fillMaxWidth()
            .shadow(
                elevation = if (isDark) 22.dp else 16.dp,
                shape = CircleShape,
                clip = false,
                spotColor = Color.Black.copy(alpha = if (isDark) 0.5f else 0.14f),
            )
            .clip(CircleShape)
            .background(Theme.surface.copy(alpha = 0.85f))
            .border(1.dp, Theme.hairlineStrong, CircleShape)
            .padding(horizontal = 6.dp, vertical = 7.dp),
    ) {
        // With a 360dp content width and 4 entries, each segment is 90dp, the same share each
        // weight(1f) button gets in the full-width Row.
        val segmentWidth = maxWidth / tabs.size
        // Selection is an entry of the same list, so its index picks the slot: index 2 of 90dp
        // segments gives an offset of 180dp.
        val targetX = segmentWidth * tabs.indexOf(selection)

        // The offset is animated, so the capsule slides from the old slot to the new one. It is
        // declared before the Row, so it is drawn behind the buttons.
        val highlightX = animateDpAsState(
            targetValue = targetX,
            animationSpec = Motion.snappy(),
            label = "tabHighlightX",
        )

        // Animated capsule
        Box(
            modifier = Modifier
                .offset(x = highlightX.value)
                .width(segmentWidth)
                .height(32.dp)
                .clip(CircleShape)
                .background(Theme.ember.copy(alpha = 0.18f)),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The order of entries sets the left-to-right order and must match the index used for
            // the capsule offset.
            tabs.forEach { tab ->
                TabButton(
                    tab = tab,
                    selected = tab == selection,
                    onClick = {
                        if (tab != selection) {
                            // Re-tapping the current tab passes this guard by, so it neither
                            // triggers haptics nor calls onSelect.
                            Haptics.tap()
                            onSelect(tab)
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun TabButton(
    tab: AppTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the selected icon grows, by 5%, animating both ways.
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1.05f else 1.0f,
        animationSpec = Motion.snappy(),
        label = "tabIconScale",
    )

    // This is remembered so one source survives recomposition. With indication null there is no
    // ripple, which leaves the capsule as the only visual response.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The 32dp height matches the capsule, so the icon sits centred inside it.
        Box(
            modifier = Modifier.height(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // When selected, the tint is White and gradientTint is applied; otherwise the icon
            // uses the tertiary text colour.
            Icon(
                imageVector = tab.icon,
                contentDescription = tab.label,
                modifier = Modifier
                    .size(20.dp)
                    .graphicsLayer {
                        // Scaling in graphicsLayer affects drawing only, so the 20dp slot and the
                        // label below do not shift.
                        scaleX = iconScale
                        scaleY = iconScale
                    }
                    .then(
                        if (selected) Modifier.gradientTint(Theme.emberGradient)
                        else Modifier,
                    ),
                tint = if (selected) Color.White else Theme.textTertiary,
            )
        }

        // The label follows selection with the ember colour, matching the capsule's hue.
        Text(
            text = tab.label,
            color = if (selected) Theme.ember else Theme.textTertiary,
            style = TextStyle(
                fontSize = 9.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = rounded,
            ),
        )
    }
}
