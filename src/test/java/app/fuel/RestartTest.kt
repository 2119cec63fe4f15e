package app.fuel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.fuel.ui.theme.AppThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 17: what a user logs, plans, checks and saves is still there after the app starts again. */
@RunWith(RobolectricTestRunner::class)
class RestartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun everythingSurvivesARestart() {
        val app = compose.activity.application as FuelApp
        compose.waitForText("Greek bowl proteico")

        // Log a meal from the chat.
        compose.selectTab("Chat")
        compose.onNode(hasSetTextAction() and hasText("Dì cosa hai mangiato…")).performTextInput("ho mangiato 250g yogurt greco e una banana")
        compose.onNodeWithContentDescription("Invia").performClick()
        compose.waitForText("Segnato", substring = true)
        compose.waitUntil(10_000) { app.store.meals.value.size == 5 }
        val linked = app.store.chatMessages.value.last().linkedMealId
        val mealName = app.store.meals.value.single { it.id == linked }.name

        // Plan 7 days, then check one item of its grocery list.
        compose.selectTab("Plan")
        compose.onNode(hasText("7") and hasClickAction()).performClick()
        compose.onNodeWithText("Genera piano").performClick()
        compose.waitForText("7 giorni", substring = true)
        val lines = app.store.currentPlan.value!!.grocery.allLines
        compose.selectTab("Spesa")
        compose.waitForText("0/${lines.size} presi")
        compose.onNode(hasText(lines.first().name) and hasClickAction()).performClick()
        compose.waitForText("1/${lines.size} presi")

        // Save the profile's name and pick the light theme.
        compose.selectTab("Profilo")
        compose.onNode(hasSetTextAction() and hasText("Atleta")).performTextReplacement("Giulia")
        // Scrolled to the end, clear of the floating tab bar.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Salva profilo")))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        compose.onNodeWithText("Salva profilo").performClick()
        compose.onNodeWithText("Chiaro").performClick()
        compose.waitUntil(10_000) { app.store.profile.value.name == "Giulia" }

        // Restart: the activity and the application are created again on the same database file.
        compose.activityRule.scenario.close()
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(mealName)
            compose.selectTab("Plan")
            compose.waitForText("7 giorni", substring = true)
            compose.selectTab("Spesa")
            compose.waitForText("1/${lines.size} presi")
            compose.selectTab("Profilo")
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasSetTextAction() and hasText("Giulia")).fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(AppThemeMode.LIGHT, app.themeManager.mode.value)
        }
    }
}
