/*
 * Drives the Plan and Spesa tabs of the running app through Compose semantics and checks each step
 * against the app's store. The first test picks 7 days and 5 meals, generates a plan, browses its
 * days and jumps to the grocery list. The second checks and unchecks items, resets them and then
 * syncs, which rebuilds the list from the plan's grocery lines with new ids.
 */
package app.fuel.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import app.fuel.MainActivity
import app.fuel.model.AppTab
import app.fuel.selectTab
import app.fuel.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plan: generating a plan and going to the grocery list; Spesa: checking, resetting and syncing. */
@RunWith(RobolectricTestRunner::class)
class PlanGroceryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Every tab stays composed, so bare texts such as "7" or "5" also match other screens; this
     * matcher keeps a query on the Plan screen.
     */
    private val onPlan = onScreen("Shop once. Eat clean.")

    @Test
    fun generatesAPlanAndGoesToTheGroceryList() {
        // The store has to hold a plan before the Plan tab can show its summary, so the test waits
        // up to 10 seconds for one.
        compose.waitUntil(10_000) { compose.store.currentPlan.value != null }
        compose.selectTab("Plan")
        compose.waitForText("3 giorni", substring = true)
        // The 7 and 5 chips set the day count and the meals per day, as the asserts on 7 days and
        // 5 meals below show.
        compose.tap(hasText("7") and hasClickAction() and onPlan)
        compose.tap(hasText("5") and hasClickAction() and onPlan)
        compose.tap("Genera piano")
        compose.waitUntil(10_000) { compose.store.currentPlan.value?.days?.size == 7 }
        val plan = compose.store.currentPlan.value!!
        // The summary joins the day count and the number of grocery lines, for example "7 giorni ·
        // 23 articoli".
        compose.waitForText("7 giorni · ${plan.grocery.allLines.size} articoli")
        assertEquals(5, plan.days.first().meals.size)
        plan.days.forEach { compose.onNode(hasText(it.title) and hasClickAction() and onPlan).assertExists() }
        // With no day tapped yet, the first day's first meal is the one shown.
        compose.onNode(hasText(plan.days[0].meals[0].name) and onPlan).assertExists()
        // Picking the second day's tab should swap in that day's meals.
        compose.tap(hasText(plan.days[1].title) and hasClickAction() and onPlan)
        compose.waitForText(plan.days[1].meals[0].name)
        compose.onNodeWithText("Preparazione").assertExists()
        compose.onNodeWithText(plan.prepInstructions.first()).assertExists()

        compose.tap("Vai alla spesa")
        assertEquals(AppTab.GROCERY, compose.store.selectedTab.value)
        // The list opens with nothing checked, so it reads "0/23 presi" when the plan has 23
        // lines.
        compose.waitForText("0/${plan.grocery.allLines.size} presi")
    }

    @Test
    fun checksResetsAndSyncsGroceryItems() {
        compose.waitUntil(10_000) { compose.store.groceryItems.value.isNotEmpty() }
        compose.selectTab("Spesa")
        // The items are snapshotted before any tap, so their ids can be compared with the list
        // after syncing.
        val items = compose.store.groceryItems.value
        val n = items.size
        compose.waitForText("0/$n presi")
        // Header actions: icon buttons beside the title, reset (only clickable once something is checked), then sync.
        val headerButtons = compose.onAllNodes(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                hasParent(hasAnyChild(hasText("presi", substring = true))),
        )
        compose.tap(hasText(items[0].name) and hasClickAction())
        compose.waitForText("1/$n presi")
        compose.tap(hasText(items[1].name) and hasClickAction())
        compose.waitForText("2/$n presi")
        // Tapping a checked item again unchecks it, so the count drops back from 2 to 1.
        compose.tap(hasText(items[1].name) and hasClickAction())
        compose.waitForText("1/$n presi")

        // The header button query runs again on each use. Reset is clickable while something is
        // checked, so both buttons match here.
        headerButtons.assertCountEquals(2)
        headerButtons[0].performClick()
        compose.waitForText("0/$n presi")
        // After the reset nothing is checked, so only the sync button still has a click action.
        headerButtons.assertCountEquals(1)

        compose.tap(hasText(items[2].name) and hasClickAction())
        compose.waitForText("1/$n presi")
        // Checking an item brings reset back, so index 1 is the sync button again.
        headerButtons[1].performClick()
        compose.waitForText("0/$n presi")
        val rebuilt = compose.store.groceryItems.value
        assertEquals(compose.store.currentPlan.value!!.grocery.allLines.map { it.name }, rebuilt.map { it.name })
        // The names match the plan's lines in order, but the id set differs, so sync rebuilt the
        // list instead of just unchecking it.
        assertNotEquals(items.map { it.id }.toSet(), rebuilt.map { it.id }.toSet())
    }
}
