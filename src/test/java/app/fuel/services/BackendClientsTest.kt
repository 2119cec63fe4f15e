package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.Confidence
import app.fuel.model.MealType
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BackendAIClient's errors, and the backend services falling back to the next provider. */
@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    private val server = MockWebServer()
    private lateinit var client: BackendAIClient

    @Before fun start() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        client = BackendAIClient(server.url("/gw/").toString(), "k")
    }

    @After fun stop() = server.shutdown()

    @Test
    fun clientReportsBadStatusAndNoContent() {
        server.enqueue(MockResponse().setResponseCode(502).setBody("gateway down"))
        val bad = assertThrows(BackendAIClient.BackendException.BadStatus::class.java) {
            runBlocking { client.postData("api/dish-image", "p", String.serializer()) }
        }
        assertEquals(502 to "gateway down", bad.code to bad.body)
        val req = server.takeRequest()
        assertEquals("/gw/api/dish-image", req.path)
        assertEquals("Bearer k", req.getHeader("Authorization"))
        assertEquals("image/png", req.getHeader("Accept"))

        server.enqueue(MockResponse().setResponseCode(200))
        assertThrows(BackendAIClient.BackendException.NoContent::class.java) {
            runBlocking { client.postData("api/dish-image", "p", String.serializer()) }
        }
    }

    @Test
    fun parserMapsTheBackendMealAndFallsBackWhenItFails() = runBlocking<Unit> {
        server.enqueue(MockResponse().setBody(
            """{"meal":{"mealName":"Pollo e riso","mealType":"dinner","confidence":"high","needsClarification":true,
               "clarification":"","extra":1,"items":[{"name":"Petto di pollo","quantity":200.04,"unit":"grams","calories":240.04,
               "protein":46.0,"carbs":0.0,"fat":5.2},{"name":"Mela","quantity":1,"unit":"pcs","calories":78,"protein":0.5,"carbs":21,"fat":0.3}]}}"""
        ))
        val parser = CachedBackendFoodParsingService(client, MockFoodParsingService())
        val meal = parser.parse("pollo e riso", ParseContext(nowHour = 20))
        assertEquals("""{"text":"pollo e riso","nowHour":20}""", server.takeRequest().body.readUtf8())
        assertEquals(MealType.DINNER to Confidence.HIGH, meal.mealType to meal.confidence)
        assertEquals(listOf("Petto di pollo 200.0 g 240.0 pollo", "Mela 1.0 unità 78.0 mela"),
            meal.items.map { "${it.name} ${it.quantity} ${it.unit} ${it.calories} ${it.matchedKey}" })
        // Items present: no clarification is asked, and an empty text becomes null.
        assertEquals(false to null, meal.needsClarification to meal.clarification)

        // A failing status or an unreadable body both hand the text to the offline parser.
        val offline = MockFoodParsingService.parseSync("200g pollo", ParseContext(nowHour = 13))
        for (reply in listOf(MockResponse().setResponseCode(503), MockResponse().setBody("{\"meal\":null}"))) {
            server.enqueue(reply)
            val fallback: AIParsedMeal = parser.parse("200g pollo", ParseContext(nowHour = 13))
            assertEquals(offline.mealName to offline.imageSeed, fallback.mealName to fallback.imageSeed)
            assertEquals(offline.macros, fallback.macros)
        }
    }

    @Test
    fun imagesComeFromTheBackendElseTheFallback() = runBlocking<Unit> {
        val prompts = mutableListOf<String>()
        val fallback = object : DishImageGenerationService {
            override fun prompt(mealName: String, items: List<String>) = ""
            override suspend fun generate(prompt: String): ByteArray { prompts += prompt; return byteArrayOf(7) }
            override val hasRemoteProvider = false
        }
        val images = CachedBackendDishImageService(client, fallback)
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(1, 2, 3))))
        assertArrayEquals(byteArrayOf(1, 2, 3), images.generate("salmone"))
        assertEquals("""{"prompt":"salmone"}""", server.takeRequest().body.readUtf8())
        assertEquals(emptyList<String>(), prompts)

        server.enqueue(MockResponse().setResponseCode(500).setBody("no"))
        assertArrayEquals(byteArrayOf(7), images.generate("salmone"))
        assertEquals(listOf("salmone"), prompts)
        // The offline fallback the app uses has no provider: its failure reaches the caller.
        server.enqueue(MockResponse().setResponseCode(500))
        assertThrows(DishImageException::class.java) {
            runBlocking { CachedBackendDishImageService(client, MockDishImageService()).generate("x") }
        }
    }
}
