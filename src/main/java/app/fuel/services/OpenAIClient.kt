/*
 * Sends chat-completion and image-generation requests to the OpenAI REST API and turns the replies
 * into Kotlin values. Each public call builds a JSON body, wraps it with request, posts it through
 * send on the shared FuelHttp.client, then picks the wanted field out of the parsed reply. The
 * send method retries once on HTTP 429. The image method tries the primary image model first and
 * repeats the call with the fallback model when that fails with 403 or 404. Failures surface as
 * OpenAIException subclasses.
 */
package app.fuel.services

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.ranges.coerceIn

/**
 * Thin OpenAI REST client (Chat Completions JSON-schema + Images), incl. a fallback
 * from the primary image model to a secondary one.
 */
class OpenAIClient(
    val apiKey: String,
    val textModel: String = "gpt-4o-mini",
    val imageModel: String = "gpt-image-1",
    val imageFallbackModel: String = "dall-e-3",
    val baseUrl: String = "https://api.openai.com/v1/",
) {
    /**
     * A sealed hierarchy, so callers can match on the failure kind; BadStatus keeps the status
     * code, which image() reads to decide on the fallback.
     */
    sealed class OpenAIException(message: String) : Exception(message) {
        class BadStatus(val code: Int, val body: String) :
            OpenAIException("OpenAI HTTP $code: $body")
        class Decode : OpenAIException("OpenAI response could not be decoded")
        class NoContent : OpenAIException("OpenAI response had no content")
    }

    private fun request(path: String, body: JsonObject): Request =
        Request.Builder()
            .url("$baseUrl$path")
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

    /** POST with a small 429 backoff (honours Retry-After, clamped to 1–8s). */
    private suspend fun send(req: Request, retriesOn429: Int = 1): JsonObject {
        // runInterruptible moves the blocking execute onto the IO dispatcher, so cancelling the
        // coroutine interrupts the thread; the body is read inside use, so the response is closed
        // before any retry.
        val (code, retryAfter, text) = runInterruptible(Dispatchers.IO) {
            FuelHttp.client.newCall(req).execute().use { resp ->
                Triple(resp.code, resp.header("Retry-After"), resp.body?.string() ?: "")
            }
        }
        return when {
            // A 2xx body that is not valid JSON, or is not a JSON object, becomes Decode.
            code in 200..299 -> try {
                json.parseToJsonElement(text).jsonObject
            } catch (_: Exception) { throw OpenAIException.Decode() }
            // A 429 with no retries left, like any other non-2xx code, falls through to BadStatus
            // with the body cut to 500 characters.
            code == 429 && retriesOn429 > 0 -> {
                // Only a numeric Retry-After is honoured: "20" gives 8 s, "0.5" gives 1 s, and a
                // missing or date-form header gives 2 s.
                val wait = (retryAfter?.toDoubleOrNull() ?: 2.0).coerceIn(1.0, 8.0)
                kotlinx.coroutines.delay((wait * 1000).toLong())
                // The recursive call lowers the count; with the default of 1 there are at most two
                // attempts.
                send(req, retriesOn429 - 1)
            }
            else -> throw OpenAIException.BadStatus(code, text.take(500))
        }
    }

    private fun contentOf(response: JsonObject): String {
        // Walks choices[0].message.content; a missing step, a wrong type or a null or non-string
        // content all end in NoContent.
        val message = ((response["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.get("message") as? JsonObject
        return (message?.get("content") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?: throw OpenAIException.NoContent()
    }

    /** Chat completion constrained to a JSON schema, decoded into T. */
    suspend fun <T> structured(
        system: String,
        user: String,
        schemaName: String,
        schemaJson: JsonObject,
        deserializer: DeserializationStrategy<T>,
    ): T {
        val body = buildJsonObject {
            put("model", textModel)
            putJsonArray("messages") {
                addJsonObject { put("role", "system"); put("content", system) }
                addJsonObject { put("role", "user"); put("content", user) }
            }
            putJsonObject("response_format") {
                put("type", "json_schema")
                putJsonObject("json_schema") {
                    put("name", schemaName)
                    // With strict set, the reply is asked to match the schema exactly.
                    put("strict", true)
                    put("schema", schemaJson)
                }
            }
        }
        val data = send(request("chat/completions", body))
        val content = contentOf(data)
        // Errors from decoding into T propagate as kotlinx.serialization exceptions and are not
        // wrapped in OpenAIException; unknown keys are ignored.
        return json.decodeFromString(deserializer, content)
    }

    /** Free-form chat completion; returns the assistant text. */
    suspend fun chat(system: String, user: String, maxTokens: Int = 400): String {
        val body = buildJsonObject {
            put("model", textModel)
            putJsonArray("messages") {
                addJsonObject { put("role", "system"); put("content", system) }
                addJsonObject { put("role", "user"); put("content", user) }
            }
            put("max_tokens", maxTokens)
            put("temperature", 0.5)
        }
        val data = send(request("chat/completions", body))
        return contentOf(data).trim()
    }

    /**
     * Generate a PNG with the primary image model, falling back to the fallback model
     * when the primary one answers 403 or 404.
     */
    suspend fun image(prompt: String, size: String = "1024x1024"): ByteArray {
        try {
            return generateImage(
                imageModel, prompt, size,
                buildJsonObject {
                    // These options go only to the primary model; the fallback call asks for
                    // b64_json, so both paths return base64 that generateImage can read.
                    put("quality", "medium")
                    put("background", "transparent")
                    put("output_format", "png")
                },
            )
        } catch (e: OpenAIException.BadStatus) {
            if (e.code == 403 || e.code == 404) {
                Log.ai("gpt-image-1 unavailable (${e.code}); falling back to $imageFallbackModel")
                return generateImage(
                    imageFallbackModel, prompt, size,
                    buildJsonObject { put("response_format", "b64_json") },
                )
            }
            // Other status codes, any other exception type, and failures of the fallback call
            // itself all reach the caller.
            throw e
        }
    }

    private suspend fun generateImage(model: String, prompt: String, size: String, extra: JsonObject): ByteArray {
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("size", size)
            put("n", 1)
            // The extra keys are put after the base keys, so an extra key with the same name
            // replaces the base value.
            extra.forEach { (k, v) -> put(k, v) }
        }
        val data = send(request("images/generations", body))
        // Reads data[0].b64_json; a missing or non-string value throws NoContent.
        val first = (data["data"] as? JsonArray)?.firstOrNull() as? JsonObject
        val b64 = (first?.get("b64_json") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?: throw OpenAIException.NoContent()
        return try {
            // Malformed base64 is reported as NoContent as well.
            Base64.getDecoder().decode(b64)
        } catch (_: IllegalArgumentException) { throw OpenAIException.NoContent() }
    }

    companion object {
        private val jsonMedia = "application/json".toMediaType()
        /**
         * A single Json instance is shared by every call of every client.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
