package app.fuel

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.fuel.data.result
import app.fuel.model.Meal
import app.fuel.services.NutritionDatabase
import app.fuel.stubs.AiStubServer
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The AI providers that FuelApp picks from its settings, run against the loopback stand-in
 * (stubs/AiStubServer.kt). The application is created lazily, when the compose rule starts
 * MainActivity, so the outer rule sets the settings first and FuelApp.onCreate reads them.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AiProvidersTest {
    /** The settings of a test: OpenAI's key and URL, or else the backend URL. */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    private annotation class Provider(val openAI: Boolean)

    private val server = AiStubServer().start()

    @get:Rule(order = 0)
    val settings = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                if (description.getAnnotation(Provider::class.java)!!.openAI) {
                    System.setProperty(KEY, "test-key")
                    System.setProperty(URL, server.openAIUrl)
                } else {
                    System.setProperty(BACKEND, server.backendUrl)
                }
                try {
                    base.evaluate()
                } finally {
                    listOf(KEY, URL, BACKEND).forEach { System.clearProperty(it) }
                    server.close()
                }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as FuelApp

    private fun sendChat(text: String) {
        compose.selectTab("Chat")
        compose.onNode(hasSetTextAction() and hasText("Dì cosa hai mangiato…")).performTextInput(text)
        compose.onNodeWithContentDescription("Invia").performClick()
    }

    private fun loggedMeal(name: String): Meal = runBlocking {
        withTimeout(10_000) { app.store.meals.first { meals -> meals.any { it.name == name } } }.first { it.name == name }
    }

    @Test
    @Provider(openAI = true)
    fun openAIParsesMealTextAndAnswersQuestions() {
        compose.waitForText("Greek bowl proteico")

        // The stand-in fills the schema from the text: every number 250, the first enum values.
        sendChat(MEAL_TEXT)
        compose.waitForText("Segnato — colazione. Stima: 250 kcal · 250g P · 250g C · 250g G.", substring = true)
        assertEquals(listOf(MEAL_TEXT to 250.0), loggedMeal(MEAL_TEXT).items.map { it.name to it.quantity })

        sendChat("come sto andando oggi?")
        compose.waitForText("Risposta (stand-in): Domanda dell'utente: come sto andando oggi?")
    }

    @Test
    @Provider(openAI = true)
    fun openAIPlansTheDaysAndMealsAskedForAndStoresThemWithTheirGrocery() {
        compose.waitForText("Greek bowl proteico")

        // The stand-in answers with as many days and meals as the planner's request names, every
        // item the catalogue's first food, and one grocery line for it.
        sendChat("fammi la spesa per 3 giorni")
        compose.waitForText("Pronto. Piano 3 giorni, 4 pasti al giorno.", substring = true)
        val first = NutritionDatabase.all.first()
        val plan = runBlocking { app.database.planDao().getLatest()!!.result()!! }
        assertEquals(
            List(3) { List(4) { listOf(first.key) } },
            plan.days.map { day -> day.meals.map { meal -> meal.items.map { it.matchedKey } } },
        )
        val grocery = runBlocking { app.database.groceryDao().getAll() }
        assertEquals(listOf(first.displayName to first.groceryUnit), grocery.map { it.name to it.unit })
    }

    @Test
    @Provider(openAI = true)
    fun openAIGeneratesSavesAndShowsDiarioDishImage() {
        compose.waitForText("Greek bowl proteico")
        val seed = loggedMeal("Greek bowl proteico").imageSeed

        compose.selectTab("Diario")
        // The photo is described by the meal's name (the dish art has no description); of the
        // cards that show it, only the Diario tile has no name text, just its kcal pill.
        val tilePhoto = hasContentDescription("Greek bowl proteico") and hasText("kcal", substring = true) and
            !hasText("Greek bowl proteico", substring = true)
        compose.waitUntil(10_000) { compose.onAllNodes(tilePhoto).fetchSemanticsNodes().isNotEmpty() }
        val file = File(app.cacheDir, "dishes/cutout2_$seed.png")
        assertTrue("$file saved", file.isFile)
        assertEquals(1024, ImageIO.read(file).width) // the size OpenAIDishImageService asks for
    }

    @Test
    @Provider(openAI = false)
    fun backendParsesMealTextAndFallsBackToOfflineParserOnErrors() {
        compose.waitForText("Greek bowl proteico")

        // The backend stand-in splits the text on "e": one item per part, its number, macros 0.
        sendChat(MEAL_TEXT)
        compose.waitForText("Stima: 0 kcal · 0g P · 0g C · 0g G.", substring = true)
        assertEquals(
            listOf("ho mangiato 250g yogurt greco" to 250.0, "una banana" to 1.0),
            loggedMeal(MEAL_TEXT).items.map { it.name to it.quantity },
        )

        // With the backend answering 500 the offline parser reads the text from its food table.
        server.failBackend = true
        sendChat("ho mangiato 2 uova")
        compose.waitForText("Stima: 157 kcal · 13g P · 0g C · 10g G.", substring = true)
        assertEquals(listOf("Uova" to 157.3), loggedMeal("Uova").items.map { it.name to it.calories })
    }

    private companion object {
        const val KEY = "fuel.openai.key"
        const val URL = "fuel.openai.url"
        const val BACKEND = "fuel.backend.url"
        const val MEAL_TEXT = "ho mangiato 250g yogurt greco e una banana"
    }
}
