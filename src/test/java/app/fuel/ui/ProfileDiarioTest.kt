/*
 * Tests the Diario and Profilo tabs against the seeded data. The first test writes two extra meals
 * straight to the database through the DAO: a copy of a meal logged 24 hours earlier and a planned
 * copy with no items. It then checks that days are ordered newest first, that each day shows its
 * kcal total, and that a tile opens and closes its detail sheet. The second test edits profile
 * fields and saves them, then switches the theme and reads the persisted mode from
 * SharedPreferences.
 */
package app.fuel.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import app.fuel.MainActivity
import app.fuel.data.toEntity
import app.fuel.data.toItemEntities
import app.fuel.model.Meal
import app.fuel.selectTab
import app.fuel.ui.theme.AppThemeMode
import app.fuel.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.roundToInt

/** Diario: logged meals by day with totals; Profilo: saving the profile and choosing the theme. */
@RunWith(RobolectricTestRunner::class)
class ProfileDiarioTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Texts such as "Oggi" or kcal totals can repeat on other tabs, so queries are kept under the
     * Diario screen's header text.
     */
    private val onDiario = onScreen("Tutto quello che hai mangiato")

    @Test
    fun diarioGroupsMealsByDayNewestFirstAndOpensATile() {
        // The seeded four meals are on screen once this text appears, so the store's meal list is
        // loaded.
        compose.waitForText("4 pasti registrati")
        val today = todayMeals(compose.store.meals.value)
        val seeded = today.first()
        // Subtracting 86,400,000 ms moves the copy back exactly one day. The item ids get a suffix
        // so they don't duplicate the seeded meal's item ids.
        val yesterday = seeded.copy(id = "ieri", loggedAt = seeded.loggedAt - 86_400_000L,
            items = seeded.items.map { it.copy(id = it.id + "-ieri") })
        val planned = seeded.copy(id = "piano", isPlanned = true, items = emptyList())
        runBlocking {
            // The meals go straight into the DAO, not through the store, so the Diario has to pick
            // them up from the database.
            listOf<Meal>(yesterday, planned).forEach { compose.app.database.mealDao().insertMeal(it.toEntity(), it.toItemEntities()) }
        }
        compose.selectTab("Diario")
        compose.waitForText("Ieri")
        // A smaller y in root coordinates means higher on screen, so "Oggi" above "Ieri" means
        // newest first.
        val oggi = compose.onNode(hasText("Oggi") and onDiario).fetchSemanticsNode().positionInRoot.y
        val ieri = compose.onNode(hasText("Ieri") and onDiario).fetchSemanticsNode().positionInRoot.y
        assertTrue("newest day first: $oggi < $ieri", oggi < ieri)
        compose.onNode(hasText("${today.sumOf { it.macros.calories }.roundToInt()} kcal") and onDiario).assertExists()
        // Yesterday has one meal, so its tile and its day total show the same kcal. Excluding
        // clickable nodes picks the total rather than the tile.
        compose.onNode(hasText("${yesterday.macros.calories.roundToInt()} kcal") and onDiario and !hasClickAction()).assertExists()

        // A tile is found by its kcal text plus a click action, which sets it apart from the day's
        // non-clickable total.
        compose.tap(hasText("${today.last().macros.calories.roundToInt()} kcal") and hasClickAction() and onDiario)
        compose.waitForText("Elimina pasto")
        // A single merged node in the detail sheet carries both the meal name and its confidence
        // text.
        compose.onNode(hasText(today.last().name) and hasText("confidenza", substring = true)).assertExists()
        compose.tap(hasContentDescription("Chiudi"))
        compose.onNodeWithText("Elimina pasto").assertDoesNotExist()
    }

    @Test
    fun savesTheProfileAndSwitchesTheTheme() {
        compose.waitForText("4 pasti registrati")
        compose.selectTab("Profilo")
        compose.waitForText("Salva profilo")
        // Each field is found by the seeded value it currently holds, then overwritten.
        compose.onNode(hasSetTextAction() and hasText("Atleta")).performTextReplacement("Giulia")
        compose.onNode(hasSetTextAction() and hasText("2600")).performTextReplacement("2400")
        compose.onNode(hasSetTextAction() and hasText("pollo, yogurt greco, riso, uova")).performTextReplacement("tonno, riso")
        compose.tap("Salva profilo")
        // The test waits on the store rather than on the screen, because saving is not instant.
        compose.waitUntil { compose.store.profile.value.calorieTarget == 2400.0 }
        val p = compose.store.profile.value
        assertEquals("Giulia", p.name)
        // The comma-separated text is split and trimmed into a list.
        assertEquals(listOf("tonno", "riso"), p.preferredFoods)
        // The protein target field was not edited, so it must keep its seeded 170 exactly, with a
        // delta of 0.
        assertEquals(170.0, p.proteinTarget, 0.0)
        compose.waitForText("/ 2400 kcal")

        // Mode 0 is MODE_PRIVATE; the theme is read back from the "fuel" preferences file.
        val prefs = compose.app.getSharedPreferences("fuel", 0)
        assertEquals(AppThemeMode.DARK, compose.app.themeManager.mode.value)
        // The new mode is asserted right after tap, which waits for idle, so the switch applies
        // and persists with no further wait.
        compose.tap(hasText("Chiaro") and hasClickAction())
        assertEquals(AppThemeMode.LIGHT, compose.app.themeManager.mode.value)
        assertEquals("light", prefs.getString("fuel.theme.mode", null))
        compose.tap(hasText("Sistema") and hasClickAction())
        assertEquals("system", prefs.getString("fuel.theme.mode", null))
    }
}
