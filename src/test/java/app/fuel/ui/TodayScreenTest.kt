/*
 * Checks the Today screen against the meals seeded for the current day. The first test compares
 * the header totals and remaining values with sums of those meals, deletes them all to reach the
 * empty state, and follows its chat button. The other two cover adding a dinner from the Fix Today
 * sheet, and the meal detail sheet: scaling an item's quantity and deleting the meal.
 */
package app.fuel.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.fuel.MainActivity
import app.fuel.model.AppTab
import app.fuel.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import kotlin.math.roundToInt

/** Today: totals and cards of the seeded day, the Fix Today sheet and the meal detail. */
@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheDayTotalsAndMealCardsAndTheEmptyStateOpensChat() {
        // The header's meal count shows the seeded data has loaded before the store is read.
        compose.waitForText("4 pasti registrati")
        val meals = todayMeals(compose.store.meals.value)
        val kcal = meals.sumOf { it.macros.calories }
        val protein = meals.sumOf { it.macros.protein }
        // The kcal total is truncated, then grouped with spaces: 1834.6 becomes 1834, then
        // "1,834", then "1 834".
        compose.onNodeWithText(String.format(Locale.US, "%,d", kcal.toInt()).replace(",", " ")).assertExists()
        compose.onNodeWithText("/ 2600 kcal").assertExists()
        // The remaining value is rounded: 2600 − 1834.6 = 765.4, shown as "765 rimaste".
        compose.onNodeWithText("${(2600 - kcal).roundToInt()} rimaste").assertExists()
        compose.onNodeWithText("/170g").assertExists()
        // The protein gap is truncated: with 112.5 g eaten, 170 − 112.5 = 57.5 gives "Punta a
        // 57g".
        compose.onNodeWithText("Punta a ${(170 - protein).toInt()}g di proteine a cena", substring = true).assertExists()
        compose.onNode(hasText("Greek bowl proteico") and hasText("Colazione · 08:15") and hasClickAction()).assertExists()
        compose.onNode(hasText("Pollo, riso e zucchine") and hasText("Pranzo · 13:10") and hasClickAction()).assertExists()

        runBlocking { meals.forEach { compose.store.deleteMeal(it.id) } }
        compose.waitForText("Ancora niente oggi")
        // The empty state's button is matched under the Fix Today card, so a same-named button
        // elsewhere isn't tapped.
        compose.tap(hasText("Apri la chat") and onScreen("Fix Today"))
        compose.waitUntil { compose.store.selectedTab.value == AppTab.CHAT }
    }

    @Test
    fun fixTodaySheetRegeneratesAndAddsTheDinner() {
        compose.waitForText("4 pasti registrati")
        compose.tap("Fix Today")
        compose.waitForText("Aggiungi al diario")
        compose.onNodeWithText("Pollo, patate e zucchine").assertExists()
        // Regenerating must bring the sheet back to a state where the add button shows again.
        compose.tap("Rigenera")
        compose.waitForText("Aggiungi al diario")
        compose.tap("Aggiungi al diario")
        // Adding the dinner logs it as a fifth meal for today.
        compose.waitForText("5 pasti registrati")
        compose.onNode(hasText("Pollo, patate e zucchine") and hasClickAction()).assertExists()
        // No loading text may be left on screen once the dinner is added.
        compose.onNodeWithText("Calcolo la cena giusta…").assertDoesNotExist()
    }

    @Test
    fun mealDetailChangesAQuantityAndDeletesTheMeal() {
        compose.waitForText("4 pasti registrati")
        compose.tap(hasText("Greek bowl proteico") and hasClickAction())
        compose.waitForText("Elimina pasto")
        val yogurt = compose.store.meals.value.first { it.name == "Greek bowl proteico" }
            .items.first { it.matchedKey == "yogurt_greco" }
        compose.waitForText("${yogurt.calories.roundToInt()} kcal · ${yogurt.protein.roundToInt()}g P")
        compose.tap(hasContentDescription("Aumenta ${yogurt.name}"))
        // Each tap adds 10 g, and the row's kcal and protein scale by the same ratio. For example,
        // 150 g becomes 160 g, so k ≈ 1.067 and 200 kcal shows as 213.
        val k = (yogurt.quantity + 10) / yogurt.quantity
        compose.waitForText("${(yogurt.calories * k).roundToInt()} kcal · ${(yogurt.protein * k).roundToInt()}g P")
        compose.waitForText("${(yogurt.quantity + 10).toInt()} g")

        compose.tap("Elimina pasto")
        // The sheet closes at once, but the meal is not gone yet.
        compose.onNodeWithText("Elimina pasto").assertDoesNotExist()
        // Deletion lands after a main-looper delay, so up to 600 ms of queued work is run before
        // the count is checked.
        advanceMainLooper(600)
        compose.waitForText("3 pasti registrati")
        compose.onNode(hasText("Greek bowl proteico") and hasClickAction()).assertDoesNotExist()
        assertEquals(null, compose.store.meals.value.firstOrNull { it.name == "Greek bowl proteico" })
    }
}
