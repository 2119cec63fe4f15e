/*
 * A plain stand-in for OpenAI's API and the Fuel backend gateway, so the app's AI providers can
 * run where neither server is reachable. It is served on 127.0.0.1 through okhttp's MockWebServer
 * and every answer is computed from the request it answers; it is not a language model and not an
 * image renderer:
 * - POST v1/chat/completions with a json_schema response_format: a JSON value built by walking the
 *   schema (every required property, the first enum value, strings and numbers taken from the user
 *   message, booleans false), sent as the message content. An array has one element, but for
 *   `days` and `meals`, whose lengths are read from the request: the numbers written before
 *   "giorni" and before "pasti" ("4 pasti/giorno, 3 giorni" gives 3 days of 4 meals each);
 * - POST v1/chat/completions without one: a short reply echoing the user message;
 * - POST v1/images/generations: a PNG of the requested size, one solid colour from the prompt;
 * - POST api/meal-parse: {"meal": …} with one item per part of the text (split on commas and "e"),
 *   named by the part, its quantity the part's number (1 when none), its macros 0;
 * - POST api/dish-image: a 64x64 PNG, one solid colour from the prompt.
 * Anything else answers 404; with failBackend set the two backend endpoints answer 500.
 */
package app.fuel.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Loopback server answering the OpenAI paths under [openAIUrl] and the backend paths under
 * [backendUrl].
 */
class AiStubServer : Closeable {
    private val server = MockWebServer()

    /** When true the backend endpoints answer 500, so the app's fallback can be tried. */
    @Volatile var failBackend: Boolean = false

    /** Base URL to give OpenAIClient as baseUrl, ending in "/". */
    val openAIUrl: String get() = "http://127.0.0.1:${server.port}/v1/"

    /** Base URL to give BackendAIClient, ending in "/". */
    val backendUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun start(): AiStubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        if (request.method != "POST") return MockResponse().setResponseCode(404)
        if (failBackend && (path == "/api/meal-parse" || path == "/api/dish-image")) {
            return MockResponse().setResponseCode(500).setBody("stub backend failure")
        }
        // Every endpoint takes a JSON object; the body is read only on a known path.
        fun body() = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        return when (path) {
            "/v1/chat/completions" -> json(chat(body()))
            "/v1/images/generations" -> json(image(body()))
            "/api/meal-parse" -> json(mealParse(body()))
            "/api/dish-image" -> MockResponse()
                .setHeader("Content-Type", "image/png")
                .setBody(Buffer().write(png(body()["prompt"]?.jsonPrimitive?.content ?: "", 64, 64)))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(value: JsonObject): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun chat(request: JsonObject): JsonObject {
        val user = request["messages"]?.jsonArray
            ?.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }
            ?.jsonObject?.get("content")?.jsonPrimitive?.content ?: ""
        val schema = request["response_format"]?.jsonObject?.get("json_schema")?.jsonObject
            ?.get("schema")?.jsonObject
        // A schema reply is a JSON document inside the content string, as the real API sends it.
        val content = if (schema != null) {
            valueFor(schema, user).toString()
        } else {
            "Risposta (stand-in): ${user.lines().lastOrNull { it.isNotBlank() }?.trim() ?: ""}"
        }
        return buildJsonObject {
            put("object", "chat.completion")
            put("model", request["model"]?.jsonPrimitive?.content)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    putJsonObject("message") {
                        put("role", "assistant")
                        put("content", content)
                    }
                    put("finish_reason", "stop")
                }
            }
        }
    }

    /**
     * A value conforming to [schema], with strings and numbers taken from [text]; [property] is the
     * property holding it, which sets the length of the `days` and `meals` arrays.
     */
    private fun valueFor(schema: JsonObject, text: String, property: String = ""): JsonElement {
        (schema["enum"] as? JsonArray)?.firstOrNull()?.let { return it }
        return when ((schema["type"] as? JsonPrimitive)?.content) {
            "object" -> buildJsonObject {
                val properties = schema["properties"]?.jsonObject
                schema["required"]?.jsonArray?.forEach { required ->
                    val name = required.jsonPrimitive.content
                    put(name, valueFor(properties?.get(name)?.jsonObject ?: JsonObject(emptyMap()), text, name))
                }
            }
            "array" -> {
                val count = when (property) {
                    "days" -> countBefore("giorni", text)
                    "meals" -> countBefore("pasti", text)
                    else -> 1
                }
                JsonArray(List(count) { schema["items"]?.let { valueFor(it.jsonObject, text) } }.filterNotNull())
            }
            "number" -> JsonPrimitive(numberIn(text))
            "integer" -> JsonPrimitive(numberIn(text).toLong())
            "boolean" -> JsonPrimitive(false)
            else -> JsonPrimitive(text.trim())
        }
    }

    private fun image(request: JsonObject): JsonObject {
        val size = request["size"]?.jsonPrimitive?.content ?: "1024x1024"
        val width = size.substringBefore('x').toIntOrNull() ?: 1024
        val height = size.substringAfter('x').toIntOrNull() ?: width
        val bytes = png(request["prompt"]?.jsonPrimitive?.content ?: "", width, height)
        return buildJsonObject {
            put("created", System.currentTimeMillis() / 1000)
            putJsonArray("data") {
                addJsonObject { put("b64_json", Base64.getEncoder().encodeToString(bytes)) }
            }
        }
    }

    /** The backend's meal: one item per part of the text, split on commas and the word "e". */
    private fun mealParse(request: JsonObject): JsonObject {
        val text = request["text"]?.jsonPrimitive?.content ?: ""
        val hour = request["nowHour"]?.jsonPrimitive?.content?.toIntOrNull() ?: 12
        // A comma between two digits is a decimal comma ("1,5 fette"), not a separator.
        val parts = text.split(Regex("""(?<!\d),|,(?!\d)|\s+e\s+""")).map { it.trim() }.filter { it.isNotEmpty() }
        return buildJsonObject {
            putJsonObject("meal") {
                put("mealName", text.trim())
                put("mealType", when (hour) {
                    in 5..10 -> "breakfast"
                    in 11..14 -> "lunch"
                    in 18..22 -> "dinner"
                    else -> "snack"
                })
                put("confidence", "medium")
                put("needsClarification", parts.isEmpty())
                put("clarification", "")
                putJsonArray("items") {
                    for (part in parts) addJsonObject {
                        put("name", part)
                        put("quantity", numberIn(part))
                        // "250g" or "200 ml" give their unit; otherwise the app's default applies.
                        put("unit", Regex("""\d\s*(g|ml)\b""").find(part)?.groupValues?.get(1) ?: "")
                        put("calories", 0.0)
                        put("protein", 0.0)
                        put("carbs", 0.0)
                        put("fat", 0.0)
                    }
                }
            }
        }
    }

    companion object {
        private val number = Regex("""\d+(?:[.,]\d+)?""")

        /** The first number in [text] (a decimal comma read as a point), or 1 when there is none. */
        private fun numberIn(text: String): Double =
            number.find(text)?.value?.replace(',', '.')?.toDouble() ?: 1.0

        /** The number written just before [word] in [text] ("3 giorni"), or 1 when there is none. */
        private fun countBefore(word: String, text: String): Int =
            Regex("""(\d+)\s*""" + word).find(text)?.groupValues?.get(1)?.toInt() ?: 1

        /** A PNG of one solid colour taken from the prompt's hash. */
        private fun png(prompt: String, width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = Color(prompt.hashCode() and 0xFFFFFF)
            graphics.fillRect(0, 0, width, height)
            graphics.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
