package app.fuel.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.fuel.model.Meal
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val SUGGESTIONS = listOf(
    "ho mangiato 250g yogurt greco e una banana",
    "fammi la spesa per 3 giorni",
    "fix today",
    "sono a 120g proteine, cosa mangio stasera?",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen() {
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()
    val messages by store.chatMessages.collectAsState()
    val thinking by store.isThinking.collectAsState()
    val meals by store.meals.collectAsState()
    val prefill by store.pendingChatPrefill.collectAsState()

    // The State object itself is handed to send(), so send can read or reset the input outside
    // this composable.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    var selectedMealId by remember { mutableStateOf<Meal?>(null) }

    // Counts the typing indicator as one extra row. With 3 messages and thinking on, n is 4 and
    // the list scrolls to index 3, the indicator.
    LaunchedEffect(messages.size, thinking) {
        val n = messages.size + if (thinking) 1 else 0
        if (n > 0) listState.animateScrollToItem((n - 1).coerceAtLeast(0))
    }

    LaunchedEffect(prefill) {
        val text = prefill
        if (!text.isNullOrEmpty()) {
            input = text
            // Clearing the prefill stops this effect from putting the same text back into the
            // input later.
            store.pendingChatPrefill.value = null
            // The focus request waits 150 ms after the text is set.
            delay(150)
            focusRequester.requestFocus()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Clear is offered only when there is more than one message. The suggestions below
            // appear under the same rule, so a single message counts as a fresh chat.
            ChatHeader(hasMessages = messages.size > 1, onClear = { clearChat(scope, store) })

            Box(Modifier.weight(1f)) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = Space.L, top = Space.XS, end = Space.L, bottom = Space.M),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    items(items = messages, key = { it.id }) { message ->
                        // resolve the linked meal live
                        val linked: Meal? = message.meal ?: message.mealId?.let { id -> meals.firstOrNull { it.id == id } }
                        ChatBubble(
                            message = message,
                            meal = linked,
                            onAccept = { store.confirmMeal(message.id) },
                            onRevert = { id, name ->
                                scope.launch { store.acceptCommand("elimina il pasto ${id.take(8)}") }
                            },
                            onToggleCheck = { messageId, item ->
                                store.toggleCheckItem(message.mealId ?: messageId, item)
                            },
                            onLogAllChecked = {
                                scope.launch { store.acceptCommand("segna i pasti selezionati come mangiati") }
                            },
                            onTapMeal = { selectedMealId = it },
                        )
                    }
                    if (thinking) {
                        // This string key must not match any message id, or the lazy list keys
                        // would collide.
                        item(key = "TYPING") { TypingIndicator() }
                    }
                }
            }

            // Composer
            val imeVisible = WindowInsets.isImeVisible
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Theme.bg.copy(alpha = 0f), Theme.bg.copy(alpha = 0.85f)),
                        ),
                    )
                    .padding(horizontal = Space.L)
                    .padding(
                        top = 8.dp,
                        bottom = if (imeVisible) 8.dp else (TAB_BAR_CLEARANCE),
                    ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (messages.size <= 1) {
                    SuggestionStrip(onPick = { s -> send(focusManager, scope, inputState, store, s) })
                }
                Composer(
                    input = input,
                    onValueChange = { input = it },
                    focused = focused,
                    focusRequester = focusRequester,
                    onFocusChanged = { f ->
                        focused = f
                        store.isInputFocused.value = f
                    },
                    onSend = {
                        send(focusManager, scope, inputState, store, input)
                    },
                )
            }
        }

        // Meal detail overlay
        var detailMeal by remember { mutableStateOf<Meal?>(null) }
        val sel = selectedMealId
        // detailMeal keeps the last selected meal after selectedMealId goes null, so the overlay
        // still has content while its exit animation plays. The check uses reference inequality,
        // so only a different Meal instance replaces it.
        if (sel != null && sel !== detailMeal) detailMeal = sel
        AnimatedVisibility(
            visible = sel != null,
            enter = fadeIn(Motion.spring(), initialAlpha = 0f) + scaleIn(Motion.spring(), initialScale = 0.92f),
            exit = fadeOut(Motion.spring()) + scaleOut(Motion.spring(), targetScale = 0.92f),
            modifier = Modifier.zIndex(10f),
        ) {
            detailMeal?.let { m ->
                MealDetailOverlay(meal = m, onClose = { selectedMealId = null })
            }
        }
    }
}
