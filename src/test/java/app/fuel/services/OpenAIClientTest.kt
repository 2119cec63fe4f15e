/*
 * Exercises OpenAIClient over HTTP against a MockWebServer that start binds to loopback on a free
 * port before each test. Responses are queued in the order the client will consume them. The tests
 * then read requests back with takeRequest to check paths, headers and JSON bodies. requestCount
 * is cumulative within a test, so each count includes all earlier exchanges. The cases are the
 * single retry on 429, the image model fallback on 403, and how error bodies and refusals become
 * OpenAIException subtypes.
 */
package app.fuel.services

import java.net.InetAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OpenAIClient against a loopback MockWebServer: retries, the image model fallback and its errors. */
@RunWith(RobolectricTestRunner::class)
class OpenAIClientTest {
    /**
     * A fresh server per test instance, started in start and shut down in stop.
     */
    private val server = MockWebServer()
    private lateinit var client: OpenAIClient

    @Before fun start() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The base URL ends in "/v1/", so relative endpoints resolve to "/v1/chat/completions" and
        // "/v1/images/generations".
        client = OpenAIClient("sk-test", baseUrl = server.url("/v1/").toString())
    }

    @After fun stop() = server.shutdown()

    /**
     * Reading the body consumes the recorded buffer, so each request can be parsed once.
     */
    private fun RecordedRequest.json() = Json.parseToJsonElement(body.readUtf8()).jsonObject
    /**
     * A minimal chat completion: one choice whose message content is the given string.
     */
    private fun chatReply(content: String) = MockResponse().setBody(
        buildJsonObject {
            putJsonArray("choices") { addJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", content) } } }
        }.toString()
    )

    @Test
    fun structuredRetriesA429OnceAfterRetryAfter() = runBlocking {
        // Retry-After is 3, one second above the default wait the test comment cites, so the
        // elapsed time proves the header was honoured.
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "3"))
        server.enqueue(chatReply("""{"kcal":420}"""))
        // Timed with nanoTime around the whole call, which includes the wait before the retry.
        val started = System.nanoTime()
        // Arguments are system prompt, user text, schema name, schema and result serializer. The
        // content string "{"kcal":420}" is decoded into the JsonObject.
        val out = client.structured("sys", "200g pollo", "meal", buildJsonObject { put("type", "object") }, JsonObject.serializer())
        // The default wait is 2 s; 3 s shows the header was read.
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 3000)
        assertEquals("420", out["kcal"]!!.jsonPrimitive.content)
        assertEquals(2, server.requestCount)
        // Discards the rejected first request so the next take returns the retried one.
        server.takeRequest()
        val req = server.takeRequest()
        assertEquals("/v1/chat/completions", req.path)
        assertEquals("Bearer sk-test", req.getHeader("Authorization"))
        // The schema sits under response_format.json_schema, carrying the given name and strict
        // set to true.
        val schema = req.json()["response_format"]!!.jsonObject["json_schema"]!!.jsonObject
        assertEquals("meal", schema["name"]!!.jsonPrimitive.content)
        assertEquals("true", schema["strict"]!!.jsonPrimitive.content)

        // Only one retry: a second 429 is reported.
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "1"))
        // The second 429 has no Retry-After header; it ends the call instead of waiting again.
        server.enqueue(MockResponse().setResponseCode(429).setBody("slow down"))
        // chat goes through the same retry path as structured.
        val e = assertThrows(OpenAIClient.OpenAIException.BadStatus::class.java) { runBlocking { client.chat("s", "u") } }
        assertEquals(429, e.code)
        // Four requests: two from the first call plus the original and its single retry here.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun imageFallsBackToSecondModelOnlyOn403() = runBlocking {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // Only a 403 on the first model triggers the second attempt.
        server.enqueue(MockResponse().setResponseCode(403).setBody("no access"))
        // The image arrives base64-encoded under data[0].b64_json and is decoded back into the
        // original bytes.
        server.enqueue(MockResponse().setBody("""{"data":[{"b64_json":"${Base64.getEncoder().encodeToString(png)}"}]}"""))
        assertArrayEquals(png, client.image("a dish"))
        val firstRequest = server.takeRequest()
        assertEquals("/v1/images/generations", firstRequest.path)
        val first = firstRequest.json()
        val second = server.takeRequest().json()
        assertEquals("gpt-image-1", first["model"]!!.jsonPrimitive.content)
        assertEquals("dall-e-3", second["model"]!!.jsonPrimitive.content)
        // The fallback request asks for b64_json explicitly.
        assertEquals("b64_json", second["response_format"]!!.jsonPrimitive.content)

        // Any other status is not retried on the second model.
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        val e = assertThrows(OpenAIClient.OpenAIException.BadStatus::class.java) { runBlocking { client.image("a dish") } }
        assertEquals(500, e.code)
        // Three requests: two from the fallback exchange plus the single 500 attempt.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun errorBodiesAreBadStatusAndRefusalsNoContent() {
        // A 600-character error body checks how much of it is kept.
        server.enqueue(MockResponse().setResponseCode(400).setBody("x".repeat(600)))
        val bad = assertThrows(OpenAIClient.OpenAIException.BadStatus::class.java) { runBlocking { client.chat("s", "u") } }
        assertEquals(400, bad.code)
        // The body is cut to its first 500 characters.
        assertEquals("x".repeat(500), bad.body)

        // Content is null and a refusal field is set. structured reports this as NoContent rather
        // than failing to decode.
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":null,"refusal":"I can't help"}}]}"""))
        assertThrows(OpenAIClient.OpenAIException.NoContent::class.java) {
            runBlocking { client.structured("s", "u", "meal", JsonObject(emptyMap()), JsonObject.serializer()) }
        }
    }
}
