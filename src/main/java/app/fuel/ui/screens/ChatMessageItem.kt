package app.fuel.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.fuel.model.ChatMessageD
import app.fuel.model.FixTodayPlan
import app.fuel.model.Meal
import app.fuel.store.AppStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Values ChatScreen hands to the chat history list. */
private class ChatHandlers(
    val messages: List<ChatMessageD>,
    val meals: State<List<Meal>>,
    val selectedMeal: MutableState<Meal?>,
    val scope: CoroutineScope,
    val store: AppStore,
)

/**
 * Emits one lazy item per message, in list order.
 */
private fun LazyListScope.chatHistoryItems(bag: ChatHandlers) {
    /**
     * Keys use the message id, so ids must be unique within the list and rows keep their state
     * when messages shift.
     */
    items(
        count = bag.messages.size,
        key = ItemsKey({ it.id as Any }, bag.messages),
        contentType = ItemsContentType(ItemsDefaultContentType, bag.messages),
    ) { index ->
        val entry = bag.messages[index]
        // Reading the value here ties each row to selection changes, so a new selection recomposes
        // the visible rows.
        val selectedMeal = bag.selectedMeal.value
        ChatMessageRow(
            message = entry,
            selectedMealId = selectedMeal?.id,
            onOpenMeal = remember(bag.meals) {
                { id: String -> openMeal(allMealsDelegate = bag.meals, selectedDelegate = bag.selectedMeal, id = id) }
            },
            onApplyFix = remember(bag.scope, bag.store) {
                { plan: FixTodayPlan -> bag.scope.launch { bag.store.applyFix(plan) } }
            },
            onPlanTab = remember(bag.store) {
                { bag.store.selectedTab.value = app.fuel.model.AppTab.PLAN }
            },
        )
    }
}
