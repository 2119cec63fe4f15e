/*
 * Builds the app's root screen: six tab screens stacked over a shared background, with a bottom
 * tab bar drawn on top. The selected tab and the chat composer's focus come from the store in
 * LocalAppStore, and the tab bar writes the user's choice back into that same selectedTab flow.
 * TabScreen fades each screen in or out and blocks touches on hidden ones, so no screen is ever
 * removed from composition.
 */
package app.fuel.ui.screens

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import app.fuel.model.AppTab
import app.fuel.ui.components.FuelTabBar
import app.fuel.ui.components.LocalAppStore
import app.fuel.ui.theme.FuelBackground
import app.fuel.ui.theme.Motion

/**
 * The when has no else branch, so adding an AppTab value fails compilation until it gets a label
 * here.
 */
val AppTab.title: String
    get() = when (this) {
        AppTab.TODAY -> "Oggi"
        AppTab.CHAT -> "Chat"
        AppTab.DIARIO -> "Diario"
        AppTab.PLAN -> "Plan"
        AppTab.GROCERY -> "Spesa"
        AppTab.PROFILE -> "Profilo"
    }

/**
 * Like title, this when has no else branch, so every AppTab value must be given an icon.
 */
val AppTab.icon: ImageVector
    get() = when (this) {
        AppTab.TODAY -> Icons.Filled.LocalFireDepartment
        AppTab.CHAT -> Icons.Filled.Forum
        AppTab.DIARIO -> Icons.Filled.GridView
        AppTab.PLAN -> Icons.Filled.CalendarMonth
        AppTab.GROCERY -> Icons.Filled.ShoppingCart
        AppTab.PROFILE -> Icons.Filled.Person
    }

@Composable
fun RootView() {
    // Reads the store from the composition local, so an ancestor has to provide it above RootView.
    val store = LocalAppStore.current
    // Collecting the flow recomposes RootView whenever selectedTab changes, including changes made
    // by the onSelect callback below.
    val tab by store.selectedTab.collectAsState()
    val composerFocused by store.chatComposerFocused.collectAsState()
    Box(Modifier.fillMaxSize()) {
        FuelBackground(Modifier.fillMaxSize())
        // All tabs stay composed; switching only fades their alpha, so
        // each tab keeps its own state.
        Box(Modifier.fillMaxSize()) {
            TabScreen(visible = tab == AppTab.TODAY) { TodayScreen() }
            TabScreen(visible = tab == AppTab.CHAT) { ChatScreen() }
            TabScreen(visible = tab == AppTab.DIARIO) { DiarioScreen() }
            TabScreen(visible = tab == AppTab.PLAN) { PlanScreen() }
            TabScreen(visible = tab == AppTab.GROCERY) { GroceryScreen() }
            TabScreen(visible = tab == AppTab.PROFILE) { ProfileScreen() }
        }
        // The tab bar slides down and fades out while the chat composer
        // is focused.
        val tabBarShown = tab != AppTab.CHAT || !composerFocused
        // Both animations use Motion.snappy(), so the 120 dp slide and the fade run together.
        val tabBarOffset by animateDpAsState(
            targetValue = if (tabBarShown) 0.dp else 120.dp,
            animationSpec = Motion.snappy(),
            label = "tabBarOffset",
        )
        val tabBarAlpha by animateFloatAsState(
            targetValue = if (tabBarShown) 1f else 0f,
            animationSpec = Motion.snappy(),
            label = "tabBarAlpha",
        )
        // The tab bar comes after the tab stack in the outer Box, so it draws above every tab.
        // Zero alpha does not stop touches, which is why onSelect checks tabBarShown.
        FuelTabBar(
            selection = tab,
            // Tab selection is ignored while the tab bar is hidden.
            onSelect = { if (tabBarShown) store.selectedTab.value = it },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .offset(y = tabBarOffset)
                .graphicsLayer { alpha = tabBarAlpha },
        )
    }
}

@Composable
private fun TabScreen(visible: Boolean, content: @Composable () -> Unit) {
    // The 220 ms fade means the old and new tabs cross-fade for a short time during a switch.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(220, easing = EaseInOut),
        label = "tabAlpha",
    )
    // zIndex keeps the visible tab above the hidden ones. Hidden tabs
    // consume every pointer event on the initial pass, so touches never
    // reach their children.
    val pointer = if (!visible) {
        // The Unit key keeps this loop running as long as the tab is hidden. Once the tab becomes
        // visible, the modifier is dropped and the loop is cancelled.
        Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                }
            }
        }
    } else Modifier
    // zIndex orders only these sibling boxes, so the visible tab is drawn and hit-tested first.
    // Alpha is applied through graphicsLayer, so no recomposition is needed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .zIndex(if (visible) 1f else 0f)
            .graphicsLayer { this.alpha = alpha }
            .then(pointer),
        content = { content() },
    )
}
