package app.fuel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import app.fuel.model.Meal
import app.fuel.store.AppStore
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.Theme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readChatInput(state: MutableState<String>): String = state.value

private fun readComposerFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setComposerFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelectedMeal(state: MutableState<Meal?>): Meal? = state.value

private fun send(
    focusManager: FocusManager,
    scope: CoroutineScope,
    inputState: androidx.compose.runtime.MutableState<String>,
    store: AppStore,
    text: String,
) {
    // The trimmed copy is taken before the input is reset, so what gets sent survives the reset,
    // and whitespace-only input sends nothing.
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return
    Haptics.tap()
    // The input is cleared and focus dropped right away, before sendChat runs in its coroutine, so
    // the composer empties without waiting for the send.
    setChatInput(inputState, "")
    focusManager.clearFocus()
    scope.launch { store.sendChat(trimmed) }
}

// Looks up the meal by id and opens it; unknown ids are ignored.
internal fun openMeal(mealsState: State<List<Meal>>, selectedState: MutableState<Meal?>, id: String) {
    val meal = mealsOf(mealsState).firstOrNull { it.id == id } ?: return
    Haptics.tap()
    setSelectedMeal(selectedState, meal)
}

private fun clearChat(scope: CoroutineScope, store: AppStore) {
    Haptics.medium()
    // The haptic fires at once, but the store clears the chat asynchronously.
    scope.launch { store.clearChat() }
}

private fun onComposerFocusChanged(store: AppStore, state: MutableState<Boolean>, focused: Boolean) {
    setComposerFocused(state, focused)
    // Both the local flag and the store flag are written, so they stay in step for any reader of
    // either.
    store.chatComposerFocused.value = focused
}

private fun readSheetMeal(state: MutableState<Meal?>): Meal? = state.value

@Composable
private fun ChatHeader(showClear: Boolean, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.L)
            .padding(top = Space.S, bottom = Space.M),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Chat", style = FuelType.fuelHeadline, color = Theme.textPrimary)
            Text("Dimmi cosa hai mangiato", style = FuelType.fuelCaption, color = Theme.textSecondary)
        }
        // The weighted spacer pushes the clear button to the end of the row, and the titles stay
        // left.
        Spacer(Modifier.weight(1f))
        // With showClear false, no clear button is drawn, so clearChat cannot be triggered from
        // the header.
        if (showClear) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Theme.surfaceFill(0.06f))
                    .pressable(onClick = onClear),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Delete, "Svuota chat", tint = Theme.textTertiary, modifier = Modifier.size(16.dp))
            }
        }
    }
}
