package app.fuel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.fuel.ui.components.Pill
import app.fuel.ui.components.pressable

/**
 * List order is the left-to-right order on screen.
 */
private val SUGGESTIONS = listOf(
    "ho mangiato 250g yogurt greco e una banana",
    "fammi la spesa per 3 giorni",
    "fix today",
    "sono a 120g proteine, cosa mangio stasera?",
)

@Composable
private fun SuggestionStrip(onPick: (String) -> Unit) {
    // The strip scrolls sideways instead of wrapping, so each pill keeps its full label on one
    // line; rememberScrollState keeps the offset across recompositions.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 2.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping a pill passes its exact text to onPick, unchanged.
        SUGGESTIONS.forEach { s ->
            Box(Modifier.pressable{ onPick(s) }) { Pill(label = s, icon = Icons.Filled.AutoAwesome) }
        }
    }
}
