/*
 * Drives AppStore through the instance FuelApp creates, on its seeded database under Robolectric.
 * Writes land asynchronously, so each check waits on a store flow with first and a predicate until
 * the expected state appears. Everything runs inside io, which fails the test after 15 s instead
 * of hanging. Before every test, waitForSeed blocks until the four seeded meals, some grocery
 * items and the single welcome message are visible, so tests can count from those baselines.
 */
package app.fuel.store

import androidx.test.core.app.ApplicationProvider
import app.fuel.FuelApp
import app.fuel.data.result
import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageKind
import app.fuel.model.ChatRole
import app.fuel.model.MacroSummary
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealPlanResult
import app.fuel.model.MealType
import app.fuel.services.ChatIntentRouter
import app.fuel.services.MealPlanningService
import app.fuel.services.MockFixTodayService
import app.fuel.services.MockFoodParsingService
import app.fuel.services.MockGroceryPlanningService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules through the store FuelApp builds, on its seeded database. */
@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private lateinit var app: FuelApp
    /**
     * Read through app on each access, so it reflects the instance set in waitForSeed.
     */
    private val store get() = app.store

    /**
     * withTimeout turns a flow that never matches into a failure after 15 s rather than a hung
     * build.
     */
    private fun io(block: suspend () -> Unit) = runBlocking { withTimeout(15_000) { block() } }

    @Before
    fun waitForSeed() {
        // The application context is the FuelApp itself, which owns both the store and the
        // database.
        app = ApplicationProvider.getApplicationContext()
        io {
            // Later size checks depend on these baselines: 4 meals and 1 chat message.
            store.meals.first { it.size == 4 }
            store.groceryItems.first { it.isNotEmpty() }
            store.chatMessages.first { it.size == 1 }
        }
    }

    @Test
    fun chatMealIsLoggedAndLinkedFromItsMessage() = io {
        // Captured before sending, so loggedAt can be checked as no earlier than the send.
        val before = System.currentTimeMillis()
        store.sendChat("ho mangiato 250g yogurt greco e una banana")
        // Three messages: the welcome note, the user's text and the reply.
        val reply = store.chatMessages.first { it.size == 3 }.last()
        assertEquals(ChatRole.ASSISTANT, reply.role)
        assertEquals(ChatMessageKind.MEAL_CARD, reply.kind)
        val parsed = (reply.payload as ChatCardPayload.MealCard).meal

        // Waits until the meal the reply links to has been written, then takes exactly that meal.
        val meal = store.meals.first { ms -> ms.any { it.id == reply.linkedMealId } }.single { it.id == reply.linkedMealId }
        assertEquals(parsed.mealName, meal.name)
        assertEquals(parsed.items.map { it.name to it.calories }, meal.items.map { it.name to it.calories })
        assertEquals(listOf("yogurt_greco", "banana"), meal.items.map { it.matchedKey })
        // A chat-logged meal is timestamped now and is not a planned meal.
        assertTrue(meal.loggedAt >= before && !meal.isPlanned)
        assertFalse(store.isThinking.value)
    }

    @Test
    fun chatPlanStoresPlanAndItsGroceryList() = io {
        // Plan and grocery rows are cleared first, so the values checked afterwards can only come
        // from this chat.
        app.database.planDao().deleteAll()
        app.database.groceryDao().replaceAll(emptyList())
        store.currentPlan.first { it == null }

        store.sendChat("fammi la spesa per 3 giorni")
        assertEquals(ChatMessageKind.PLAN_CARD, store.chatMessages.first { it.size == 3 }.last().kind)
        val plan = store.currentPlan.first { it != null }!!
        assertEquals(3, plan.days.size)
        val stored = app.database.planDao().getLatest()!!
        // The chat asked for 3 days without a meal count; the stored row records 4 meals per day.
        assertEquals(3 to 4, stored.days to stored.mealsPerDay)
        val grocery = store.groceryItems.first { it.isNotEmpty() }
        assertEquals(plan.grocery.allLines.map { it.name to it.quantity }, grocery.map { it.name to it.quantity })
        // sortIndex equals each line's position in the stored list.
        assertEquals(grocery.indices.toList(), grocery.map { it.sortIndex })
        assertTrue(grocery.none { it.isChecked })
    }

    @Test
    fun clearChatLeavesOnlyTheWelcomeNote() = io {
        store.sendChat("ciao")
        store.chatMessages.first { it.size == 3 }
        store.clearChat()
        // Waits for a non-empty list with no user messages, so it can't match the moment just
        // after clearing.
        val chat = store.chatMessages.first { ms -> ms.isNotEmpty() && ms.none { it.role == ChatRole.USER } }
        assertEquals(1, chat.size)
        assertTrue(chat.single().text.contains("Sono Fuel"))
    }

    @Test
    fun applyFixLogsTheDinnerForTodaysGap() = io {
        val seeded = store.meals.value
        val fix = store.computeFix()
        // The fix's current macros equal the sum over all four seeded meals.
        assertEquals(seeded.fold(MacroSummary.zero) { acc, m -> acc + m.macros }, fix.current)
        assertEquals(store.profile.value.targetMacros, fix.target)

        store.applyFix(fix)
        // The new dinner is the one meal whose id isn't among the seeded ones.
        val dinner = store.meals.first { it.size == 5 }.single { m -> seeded.none { it.id == m.id } }
        assertEquals(MealType.DINNER, dinner.mealType)
        assertEquals(fix.suggestedMeal.name, dinner.name)
        assertEquals(fix.suggestedMeal.items.map { it.name to it.quantity }, dinner.items.map { it.name to it.quantity })
    }

    @Test
    fun failingPlannerStillStoresAPlan() {
        // A separate scope for the second store, cancelled at the end so its work doesn't outlive
        // the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val down = object : MealPlanningService {
            override suspend fun generatePlan(request: MealPlanRequest): MealPlanResult = error("planner down")
        }
        // Shares the app's database but swaps in a planner that always throws.
        val failing = AppStore(app.database,
            ChatIntentRouter(MockFoodParsingService(), down, MockGroceryPlanningService(), MockFixTodayService()), scope)
        io {
            failing.generateAndStorePlan(2, 3)
            val stored = app.database.planDao().getLatest()!!
            assertEquals(2 to 3, stored.days to stored.mealsPerDay)
            val plan = stored.result()!!
            // Even with the planner failing, a 2-day plan with 3 meals a day is stored.
            assertEquals(listOf(3, 3), plan.days.map { it.meals.size })
            // Read through the app's own store: both stores share one database, so the grocery
            // rows written for the failing store's plan show up there.
            val grocery = store.groceryItems.first { g -> g.map { it.name } == plan.grocery.allLines.map { it.name } }
            assertTrue(grocery.none { it.isChecked })
        }
        scope.cancel()
    }

    @Test
    fun updateItemQuantityRescalesMacros() = io {
        val meal = store.meals.value.single { it.name == "Greek bowl proteico" }
        val yogurt = meal.items.single { it.matchedKey == "yogurt_greco" }
        // Halving the quantity checks that every macro scales in proportion.
        store.updateItemQuantity(yogurt.id, yogurt.quantity / 2)
        val updated = store.meals.first { ms -> ms.flatMap { it.items }.any { it.id == yogurt.id && it.quantity != yogurt.quantity } }
            .flatMap { it.items }.single { it.id == yogurt.id }
        assertEquals(yogurt.quantity / 2, updated.quantity, 1e-9)
        assertEquals(yogurt.calories / 2, updated.calories, 1e-9)
        assertEquals(yogurt.protein / 2, updated.protein, 1e-9)
        assertEquals(yogurt.carbs / 2, updated.carbs, 1e-9)
        assertEquals(yogurt.fat / 2, updated.fat, 1e-9)
        // Apart from quantity and the four macros, the item is unchanged.
        assertEquals(yogurt.copy(quantity = updated.quantity, calories = updated.calories, protein = updated.protein,
            carbs = updated.carbs, fat = updated.fat), updated)
    }

    @Test
    fun groceryTogglesAndResets() = io {
        // Destructuring takes the first two seeded grocery items.
        val (a, b) = store.groceryItems.value
        store.toggleGrocery(a.id)
        store.toggleGrocery(b.id)
        store.groceryItems.first { it[0].isChecked && it[1].isChecked }
        store.toggleGrocery(a.id)
        store.groceryItems.first { !it[0].isChecked && it[1].isChecked }
        store.resetGroceryChecks()
        val reset = store.groceryItems.first { g -> g.none { it.isChecked } }
        // Toggling and resetting keep the order of the list.
        assertEquals(listOf(a, b).map { it.id }, reset.take(2).map { it.id })
    }
}
