/*
 * Renders the chat tab: a header, a scrolling list of user and assistant messages with optional
 * meal, fix-today and plan cards, a typing indicator while the store is thinking, and a composer
 * with suggestion chips. ChatScreen collects the store's chat, thinking, meals and prefill flows
 * and keeps input, focus and selected-meal state in remembered MutableState holders. It passes
 * those holders to top-level helpers such as send, openMeal and onComposerFocusChanged, which
 * write through them. Sending trims the text, clears the field and focus, then launches
 * store.sendChat in the composition's coroutine scope. Tapping a meal card sets the selected meal,
 * which drives an animated detail overlay stacked above the list.
 */
package app.fuel.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.fuel.model.AppTab
import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageD
import app.fuel.model.ChatRole
import app.fuel.model.FixTodayPlan
import app.fuel.model.Meal
import app.fuel.store.AppStore
import app.fuel.ui.components.FixTodayResultCard
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.components.MealCardLarge
import app.fuel.ui.components.MealDisplay
import app.fuel.ui.components.Pill
import app.fuel.ui.components.PlanSummaryCardView
import app.fuel.ui.components.pressable
import app.fuel.ui.theme.FuelType
import app.fuel.ui.theme.Haptics
import app.fuel.ui.theme.Motion
import app.fuel.ui.theme.Space
import app.fuel.ui.theme.TAB_BAR_CLEARANCE
import app.fuel.ui.theme.Theme
import app.fuel.ui.theme.rounded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Chips shown by SuggestionStrip; a tapped chip is passed straight to send, so it goes through the
 * same trim, empty check and input clearing as typed text.
 */
private val SUGGESTIONS = listOf(
    "ho mangiato 250g yogurt greco e una banana",
    "fammi la spesa per 3 giorni",
    "fix today",
    "sono a 120g proteine, cosa mangio stasera?",
)

/**
 * The opt-in is needed for WindowInsets.isImeVisible, which picks the composer's bottom padding.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen() {
    // The store comes from the composition local rather than a parameter, so every helper below
    // receives it explicitly instead of reading it again.
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()
    // collectAsState turns each store flow into Compose state, so any new emission recomposes the
    // parts of the screen that read it.
    val messages by store.chatMessages.collectAsState()
    val thinking by store.isThinking.collectAsState()
    // meals is kept as a State object rather than delegated, so openMeal reads the list current at
    // tap time, not the list captured when the row's lambda was remembered.
    val meals = store.meals.collectAsState()
    val prefill by store.pendingChatPrefill.collectAsState()

    // Input, focus and selection live in MutableState holders so the same objects can be handed to
    // the top-level helpers, which write through them; the delegated vars are only local views of
    // those holders.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val focusedState = remember { mutableStateOf(false) }
    val focused by focusedState
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val selectedState = remember { mutableStateOf<Meal?>(null) }
    var selectedMeal by selectedState

    // Keyed on both message count and thinking, so the list also scrolls when the typing row
    // appears. n counts that row as the last item: with 4 messages and thinking, n = 5 and the
    // list scrolls to index 4, the indicator; with no messages and not thinking, n = 0 and nothing
    // scrolls.
    LaunchedEffect(messages.size, thinking) {
        val n = messages.size + if (thinking) 1 else 0
        if (n > 0) listState.animateScrollToItem((n - 1).coerceAtLeast(0))
    }

    // A non-empty prefill replaces whatever is in the field and is then set back to null in the
    // store, so the same text is not inserted again; null or empty values do nothing.
    LaunchedEffect(prefill) {
        val text = prefill
        if (!text.isNullOrEmpty()) {
            input = text
            store.pendingChatPrefill.value = null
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
            // The clear button shows only when there are at least two messages; clearChat plays a
            // medium haptic and launches store.clearChat without awaiting it.
            ChatHeader(showClear = messages.size > 1, onClear = { clearChat(scope, store) })

            // weight(1f) gives the list all the height left after the header and composer, which
            // keeps the composer pinned at the bottom; imePadding on the outer column lifts both
            // above the keyboard.
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = Space.L, top = Space.XS, end = Space.L, bottom = Space.M),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Message rows are keyed from message ids, so ids must be unique and must
                    // differ from "TYPING", the fixed key of the indicator row added after them.
                    chatHistoryItems(ChatHandlers(messages, meals, selectedState, scope, store))
                    if (thinking) {
                        item(key = "TYPING") { TypingIndicatorBubble() }
                    }
                }
            }

            // Composer
            val imeVisible = WindowInsets.isImeVisible
            // The composer sits on a gradient from transparent to 85% background, so list content
            // fades out beneath it. Bottom padding is TAB_BAR_CLEARANCE while the keyboard is
            // hidden and only 8 dp while it is shown, since imePadding already moves the column up
            // then.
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
                // Suggestions appear only while there is at most one message, the same count at
                // which the clear button stays hidden.
                if (messages.size <= 1) {
                    SuggestionStrip(onPick = { s -> send(focusManager, scope, inputState, store, s) })
                }
                // onSend passes the current input and send trims it again, so the composer's
                // canSend check and send agree on what counts as blank.
                Composer(
                    input = input,
                    onValueChange = { input = it },
                    focused = focused,
                    requester = focusRequester,
                    onFocusChange = { f -> onComposerFocusChanged(store, focusedState, f) },
                    onSend = {
                        send(focusManager, scope, inputState, store, input)
                    },
                )
            }
        }

        // Meal detail overlay
        var detailMeal by remember { mutableStateOf<Meal?>(null) }
        val selected = selectedMeal
        // detailMeal keeps the last selected meal after selectedMeal goes null, so the overlay
        // still has content while its exit animation plays. The check uses reference inequality,
        // so only a different Meal instance replaces it.
        if (selected != null && selected !== detailMeal) detailMeal = selected
        // zIndex(10f) draws the overlay above the list and composer inside the outer Box.
        // Visibility follows selected, while the content comes from detailMeal so it survives the
        // exit animation.
        AnimatedVisibility(
            visible = selected != null,
            enter = fadeIn(Motion.spring(), initialAlpha = 0f) + scaleIn(Motion.spring(), initialScale = 0.92f),
            exit = fadeOut(Motion.spring()) + scaleOut(Motion.spring(), targetScale = 0.92f),
            modifier = Modifier.zIndex(10f),
        ) {
            // onClose only clears selectedMeal; that starts the exit animation and, through
            // selectedMealId, makes the matching card in the list visible again.
            detailMeal?.let { m ->
                MealDetailOverlay(meal = m, onClose = { selectedMeal = null })
            }
        }
    }
}

private fun readChatInput(state: MutableState<String>): String = state.value

private fun readComposerFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setComposerFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelectedMeal(state: MutableState<Meal?>): Meal? = state.value

/**
 * Blank text returns before any effect. The trimmed text is captured before the field is cleared,
 * and input and focus are reset synchronously, so the field empties immediately; store.sendChat
 * runs later in the launched coroutine.
 */
private fun send(
    focusManager: FocusManager,
    scope: CoroutineScope,
    inputState: androidx.compose.runtime.MutableState<String>,
    store: AppStore,
    text: String,
) {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return
    Haptics.tap()
    setText(inputState, "")
    focusManager.clearFocus()
    scope.launch { store.sendChat(trimmed) }
}

// Looks up the meal by id and opens it; unknown ids are ignored.
internal fun openMeal(mealsState: State<List<Meal>>, selectedState: MutableState<Meal?>, id: String) {
    // With duplicate ids the first meal in the list wins; the haptic plays only when a meal is
    // actually found.
    val meal = mealsOf(mealsState).firstOrNull { it.id == id } ?: return
    Haptics.tap()
    setSelectedMeal(selectedState, meal)
}

/**
 * The haptic fires at once, while clearing runs in the screen scope and is cancelled if ChatScreen
 * leaves composition first.
 */
private fun clearChat(scope: CoroutineScope, store: AppStore) {
    Haptics.medium()
    scope.launch { store.clearChat() }
}

/**
 * The local flag colours the composer border and the store flag exposes focus to other code; both
 * are written from the same onFocusChanged callback, so they stay equal.
 */
private fun onComposerFocusChanged(store: AppStore, state: MutableState<Boolean>, focused: Boolean) {
    setComposerFocused(state, focused)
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
        // The weighted spacer pushes the clear button to the end of the row, whatever the title
        // width.
        Spacer(Modifier.weight(1f))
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

// Small state readers and writers that the chat screen uses to pass values between its lambdas and its composables.

private fun chatMessagesOf(state: State<List<ChatMessageD>>): List<ChatMessageD> = state.value

private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun mealsOf(state: State<List<Meal>>): List<Meal> = state.value

private fun readText(state: State<String>): String = state.value

private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setSelectedMeal(state: MutableState<Meal?>, meal: Meal) {
    state.value = meal
}

private fun setMealFromSelection(state: MutableState<Meal>, meal: Meal) {
    state.value = meal
}

private fun readDotAlpha(state: State<Float>): Float = state.value

private fun readComposerAlpha(state: State<Float>): Float = state.value

/** Values ChatScreen hands to the chat history list. */
private class ChatHandlers(
    val messages: List<ChatMessageD>,
    val meals: State<List<Meal>>,
    val selectedMeal: MutableState<Meal?>,
    val scope: CoroutineScope,
    val store: AppStore,
)

/**
 * Emits one lazy item per message, with keys built by ItemsKey from each message's id. All
 * callbacks write back through the holders and scope carried by ChatHandlers.
 */
private fun LazyListScope.chatHistoryItems(handlers: ChatHandlers) {
    items(
        count = handlers.messages.size,
        key = ItemsKey({ it.id }, handlers.messages),
        contentType = ItemsContentType(ItemsDefaultContentType, handlers.messages),
    ) { index ->
        val entry = handlers.messages[index]
        // Reading the selection's value inside the item makes every row recompose when the
        // selection changes, which is how the linked card hides while its overlay is open.
        val selectedMeal = handlers.selectedMeal.value
        ChatMessageRow(
            message = entry,
            selectedMealId = selectedMeal?.id,
            onMealClick = remember(handlers.meals) {
                { id: String -> openMeal(mealsState = handlers.meals, selectedState = handlers.selectedMeal, id = id) }
            },
            onFixToday = remember(handlers.scope, handlers.store) {
                { plan: FixTodayPlan -> handlers.scope.launch { handlers.store.applyFix(plan) } }
            },
            onPlanClick = remember(handlers.store) {
                { handlers.store.selectedTab.value = AppTab.PLAN }
            },
        )
    }
}

// Lays out one chat message as a user or assistant row and its optional card.
@Composable
private fun ChatMessageRow(
    message: ChatMessageD,
    selectedMealId: String?,
    onMealClick: (String) -> Unit,
    onFixToday: (FixTodayPlan) -> Unit,
    onPlanClick: () -> Unit,
) {
    when (message.role) {
        // The weighted spacer pushes the user bubble to the end and keeps at least a 48 dp gap at
        // the start; the bubble itself caps at 300 dp wide.
        ChatRole.USER -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f).widthIn(min = 48.dp))
            UserBubble(message.text)
        }
        ChatRole.ASSISTANT -> Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Empty assistant text skips the bubble, so a message can consist of a card alone.
            if (message.text.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // weight(1f, fill = false) lets the bubble shrink to its text but never grow
                    // past the space left beside the fixed 36 dp spacer.
                    AssistantBubble(message.text, Modifier.weight(1f, fill = false))
                    Spacer(Modifier.width(36.dp))
                }
            }
            when (val payload = message.payload) {
                is ChatCardPayload.MealCard -> {
                    // Without a linked meal id the card gets a null onClick, so it has no tap
                    // action and is never hidden by the selection check.
                    val targetId = message.linkedMealId
                    MealCardLarge(
                        meal = MealDisplay.from(payload.meal),
                        showHeart = true,
                        showConfidence = true,
                        onClick = targetId?.let { { onMealClick(it) } },
                        modifier = Modifier
                            .padding(end = 8.dp)
                            // The card is invisible while its linked meal id equals selectedMealId.
                            .graphicsLayer { alpha = if (targetId != null && targetId == selectedMealId) 0f else 1f },
                    )
                }
                is ChatCardPayload.FixToday -> {
                    // The card keeps its own added flag; onFixToday is the screen's launcher for
                    // store.applyFix.
                    FixTodayCardWithAction(payload.plan, onFixToday, Modifier.padding(end = 8.dp))
                }
                is ChatCardPayload.Plan -> {
                    Box(modifier = Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
                        PlanSummaryCardView(payload.card, onPlanClick)
                    }
                }
                // A message without a payload draws only its text bubble.
                null -> {}
            }
        }
    }
}

/**
 * The 6 dp bottom-end corner gives the user bubble its tail on the sender's side; shadow and clip
 * use the same shape, so the glow follows the rounded outline.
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
 * The caller's modifier comes first, so the weight from ChatMessageRow applies to the clipped,
 * bordered bubble; the 6 dp bottom-start corner mirrors the user bubble.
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
    // added is remembered inside the lazy item; once it is true the row passes null to pressable,
    // which removes the tap action, and the icon, label and colours switch to the confirmed state.
    var added by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FixTodayResultCard(plan, false)
        // The same tint colours icon and label, and its fat variant at 35% alpha colours the
        // border once added.
        val tint = if (added) Theme.fat else Theme.ember
        Row(
            Modifier
                .fillMaxWidth()
                .pressable(onClick = if (added) null else {{
                    Haptics.success(); onAdd(plan); added = true
                }})
                .clip(CircleShape)
                .background(Theme.surfaceFill(0.06f))
                .border(1.dp, if (added) Theme.fat.copy(alpha = 0.35f) else Theme.hairlineStrong, CircleShape)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(if (added) Icons.Filled.CheckCircle else Icons.Filled.AddCircle, null, Modifier.size(16.dp), tint = tint)
            Text(
                if (added) "Aggiunto al diario" else "Aggiungi al diario",
                color = tint, style = TextStyle(fontFamily = rounded, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

private fun readAdded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAdded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Chat bubble with three ember dots pulsing one after another. */
@Composable
private fun TypingIndicatorBubble() {
    val bubbleShape = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // repeat(3) passes indexes 0 to 2, which stagger the dots' start offsets.
        Row(
            modifier = Modifier.clip(bubbleShape).background(Theme.surface)
                .border(1.dp, Theme.hairline, bubbleShape).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) { repeat(3) { TypingDot(it) } }
        // The 36 dp end spacer matches the gap beside assistant bubbles, so the indicator lines up
        // with them.
        Spacer(Modifier.width(36.dp))
    }
}

@Composable
private fun TypingDot(index: Int) {
    // Each dot runs its own infinite transition: s goes from 0 to 1 in 550 ms and back, and
    // StartOffset(index * 160) starts the dots at 0, 160 and 320 ms so the pulse travels along the
    // row.
    val t = rememberInfiniteTransition(label = "typingDot")
    val s by t.animateFloat(0f, 1f,
        infiniteRepeatable(tween(550), RepeatMode.Reverse, StartOffset(index * 160)),
        label = "typingDotT")
    // At s = 0 a dot is drawn at 55% size and 45% alpha, at s = 1 at full size and opaque; s = 0.5
    // gives scale 0.775 and alpha 0.725.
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

@Composable
private fun SuggestionStrip(onPick: (String) -> Unit) {
    // Padding comes after horizontalScroll, so it pads the scrolled content, not the viewport;
    // chips beyond the width are reached by scrolling.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 2.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip's tap hands its exact text to onPick.
        SUGGESTIONS.forEach { s ->
            Box(Modifier.pressable{ onPick(s) }) { Pill(text = s, icon = Icons.Filled.AutoAwesome) }
        }
    }
}

@Composable
private fun Composer(
    input: String,
    onValueChange: (String) -> Unit,
    focused: Boolean,
    requester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    onSend: () -> Unit,
) {
    // canSend uses trimmed input: "  " gives false, so whitespace-only text shows the disabled
    // button, matching send's own check.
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
            // maxLines = 4 lets the field grow to four lines and scroll beyond that; each focus
            // change is reported through onFocusChange.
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
                        // The placeholder shows only when input is exactly empty; a single space
                        // hides it even though sending stays disabled.
                        if (input.isEmpty()) {
                            Text("Dì cosa hai mangiato…",
                                color = Theme.textTertiary,
                                style = FuelType.fuelBody,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        // inner() is drawn after the placeholder, so the cursor and typed text
                        // appear on top of it.
                        inner()
                    }
                },
            )
        }

        // Send button — scale + ember shadow/gradient quando canSend, altrimenti
        // pulsante neutro filled.surfaceFill(.06).
        val sendScale by animateFloatAsState(
            targetValue = if (canSend) 1f else 0.92f,
            animationSpec = Motion.snappy(), label = "sendScale")
        // When disabled the 46dp button draws at
        // 0.92, about 42dp, and layout still reserves 46dp. The shadow comes before clip, with
        // clip = false, so the glow falls outside the circle. When input is blank, pressable gets
        // null instead of onSend.
        Box(
            modifier = Modifier
                .size(46.dp)
                .graphicsLayer { scaleX = sendScale; scaleY = sendScale }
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
            // The icon tint follows canSend, the same flag that picks the button's scale, shadow,
            // background and click handler.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "Invia",
                modifier = Modifier.size(20.dp),
                tint = if (canSend) Color(0xFF1A0E00) else Theme.textTertiary,
            )
        }
    }
}
