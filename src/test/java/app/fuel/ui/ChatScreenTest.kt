/*
 * Runs the chat screen in MainActivity under Robolectric and checks its effects both on screen and
 * in compose.store. Setup waits for the home summary of four seeded meals, then switches to Chat
 * and waits for the welcome note. Tests send text through the composer or suggestion chips. They
 * wait on store values with waitUntil before asserting, because replies and database writes arrive
 * after the tap. The cases are typing a meal and opening it, the Fix Today card and the local
 * progress answer, and the plan card followed by clearing the chat.
 */
package app.fuel.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.fuel.MainActivity
import app.fuel.model.AppTab
import app.fuel.model.ChatRole
import app.fuel.selectTab
import app.fuel.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToInt

/** Chat: logging a meal, the Fix Today and plan cards, the local answer, clearing and the suggestions. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Launches MainActivity for each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the bottom tab bar by its clickable "Oggi" entry.
     */
    private val tabBar = hasContentDescription("Oggi") and hasClickAction()
    /**
     * Restricts a match to nodes inside a scrollable list, which separates chat bubbles from chips
     * with the same text.
     */
    private val inChatList = hasParent(hasScrollToIndexAction())

    @Before
    fun openChat() {
        // The home summary shows the four seeded meals are loaded before the tab switch.
        compose.waitForText("4 pasti registrati")
        compose.selectTab("Chat")
        compose.waitForText("Sono Fuel", substring = true)
    }

    @Test
    fun typedMealIsLoggedAndTheTabBarHidesWhileTyping() {
        // The composer is found by its placeholder text.
        compose.onNode(hasSetTextAction() and hasText("Dì cosa hai mangiato…")).performClick()
        compose.waitUntil { compose.store.chatComposerFocused.value }
        // While the composer has focus, the tab bar is hidden.
        compose.onNode(tabBar).assertIsNotDisplayed()

        compose.sendChat("ho mangiato 250g yogurt greco e una banana")
        // After sending, the tab bar is displayed again.
        compose.onNode(tabBar).assertIsDisplayed()
        compose.waitForText("Segnato", substring = true)
        // Five meals today: the four seeded ones plus the new one.
        compose.waitUntil { todayMeals(compose.store.meals.value).size == 5 }
        // The seeded "Greek bowl proteico" is excluded by name, leaving the meal just logged.
        val meal = compose.store.meals.value.first { it.items.any { i -> i.matchedKey == "banana" } && it.name != "Greek bowl proteico" }
        assertEquals(setOf("yogurt_greco", "banana"), meal.items.map { it.matchedKey }.toSet())
        // The typed 250 g is kept exactly.
        assertEquals(250.0, meal.items.first { it.matchedKey == "yogurt_greco" }.quantity, 0.0)

        // The card opens the logged meal's detail.
        compose.tap(hasText(meal.name) and hasClickAction() and inChatList)
        // The detail view shows a delete action, and closing it must remove that action.
        compose.waitForText("Elimina pasto")
        compose.tap(hasContentDescription("Chiudi"))
        compose.onNodeWithText("Elimina pasto").assertDoesNotExist()

        compose.selectTab("Diario")
        // The Diario total is recomputed from the store to match the header text.
        val dayKcal = todayMeals(compose.store.meals.value).sumOf { it.macros.calories }
        compose.waitForText("${dayKcal.roundToInt()} kcal")
        // The new meal's calories must appear as a clickable row in the list.
        compose.onNode(hasText("${meal.macros.calories.roundToInt()} kcal") and hasClickAction() and onScreen("Tutto quello che hai mangiato")).assertExists()
    }

    @Test
    fun fixTodayCardLogsTheDinnerAndAQuestionGetsTheLocalSummary() {
        // The English phrase "fix today" is sent as typed.
        compose.sendChat("fix today")
        compose.waitForText("Aggiungi al diario")
        compose.tap(hasText("Aggiungi al diario") and hasClickAction())
        compose.waitForText("Aggiunto al diario")
        // The dinner name matches the one MockFixTodayService builds.
        compose.waitUntil { todayMeals(compose.store.meals.value).any { it.name == "Pollo, patate e zucchine" } }

        compose.sendChat("come sto andando?")
        // Read after the fix dinner is logged, so the expected totals include it.
        val day = todayMeals(compose.store.meals.value)
        compose.waitUntil(10_000) { compose.store.chatMessages.value.last().role == ChatRole.ASSISTANT }
        // Totals are truncated with toInt, and the targets appear as 2600 kcal and 170 g protein.
        val answer = "Oggi sei a ${day.sumOf { it.macros.calories }.toInt()}/2600 kcal e ${day.sumOf { it.macros.protein }.toInt()}/170g proteine"
        // On failure, the assertion message is the actual reply text.
        assertTrue(compose.store.chatMessages.value.last().text, compose.store.chatMessages.value.last().text.startsWith(answer))
        compose.waitForText(answer, substring = true)
    }

    @Test
    fun suggestionSendsItsTextThePlanCardOpensPlanAndClearEmptiesTheChat() {
        // Tapping the chip sends its text, which then appears as a user message in the chat list.
        compose.tap(hasText("fammi la spesa per 3 giorni") and hasClickAction())
        compose.waitForText("Piano di 3 giorni")
        compose.onNode(hasText("fammi la spesa per 3 giorni") and inChatList).assertExists()
        val plan = compose.store.currentPlan.value!!
        assertEquals(3, plan.days.size)
        // Waits until the stored grocery rows match the plan's line count before checking the card
        // subtitle.
        compose.waitUntil { compose.store.groceryItems.value.size == plan.grocery.allLines.size }
        compose.onNodeWithText("4 pasti al giorno · ${plan.grocery.allLines.size} articoli in spesa").assertExists()

        // The plan card switches the app to the PLAN tab.
        compose.tap(hasText("Piano di 3 giorni") and hasClickAction())
        assertEquals(AppTab.PLAN, compose.store.selectedTab.value)

        compose.selectTab("Chat")
        compose.tap(hasContentDescription("Svuota chat"))
        // Waits until no node shows the plan card title.
        compose.waitUntil { compose.onAllNodesWithText("Piano di 3 giorni").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Sono Fuel", substring = true)
        compose.onNode(hasText("fix today") and hasClickAction()).assertExists()
        // After clearing, only the welcome note remains, and the "fix today" chip is shown again.
        assertEquals(1, compose.store.chatMessages.value.size)
    }
}
