@file:JvmName("ChatScreenKt")

package app.fuel.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.fuel.model.ChatMessageD
import app.fuel.model.Meal

// Small state readers and writers that the chat screen uses to pass values between its lambdas and its composables.

private fun chatMessagesOf(state: State<List<ChatMessageD>>): List<ChatMessageD> = state.value

/**
 * Reading value inside a composable subscribes that composable, so it recomposes whenever this
 * flag changes.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun mealsOf(state: State<List<Meal>>): List<Meal> = state.value

private fun readText(state: State<String>): String = state.value

/**
 * Each write to value schedules recomposition of every composable that has read this state.
 */
private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setSelectedMeal(state: MutableState<Meal>, meal: Meal) {
    state.value = meal
}

private fun setMealFromSelection(state: MutableState<Meal>, meal: Meal) {
    state.value = meal
}

private fun readDotAlpha(state: State<Float>): Float = state.value

private fun readComposerAlpha(state: State<Float>): Float = state.value
