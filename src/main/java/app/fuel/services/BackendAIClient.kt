/*
 * Posts JSON to a backend fixed at construction and returns decoded JSON or raw bytes. postJson
 * and postData share one Json instance and both go through post. post resolves the URL, sets
 * headers, runs the blocking OkHttp call on the IO dispatcher, and throws BackendException for bad
 * URLs, non-2xx codes or empty bodies.
 */
package app.fuel.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the Fuel backend gateway.
 */
class BackendAIClient(
    private val baseUrl: String,
    private val apiKey: String = ""
) {
    companion object {
        private val jsonMedia = "application/json".toMediaType()
        /**
         * Unknown response fields are skipped instead of failing decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

    sealed class BackendException(message: String) : Exception(message) {
        class BadUrl : BackendException("Invalid backend URL")
        class NoContent : BackendException("Backend response was empty")
        /**
         * body is the response text cut to its first 500 characters by post.
         */
        class BadStatus(val code: Int, val body: String) : BackendException("Backend HTTP $code: $body")
    }

    suspend fun <Req, Resp> postJson(
        path: String,
        body: Req,
        requestSerializer: SerializationStrategy<Req>,
        responseDeserializer: DeserializationStrategy<Resp>
    ): Resp {
        val encoded = json.encodeToString(requestSerializer, body)
        val bytes = post(path, encoded, "application/json")
        return json.decodeFromString(responseDeserializer, bytes.decodeToString())
    }

    suspend fun <Req> postData(path: String, body: Req, requestSerializer: SerializationStrategy<Req>): ByteArray {
        return post(path, json.encodeToString(requestSerializer, body), "image/png")
    }

    private suspend fun post(path: String, bodyJson: String, accept: String): ByteArray {
        val base = baseUrl.toHttpUrlOrNull() ?: throw BackendException.BadUrl()
        val url = base.resolve(path) ?: throw BackendException.BadUrl()
        val builder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("Accept", accept)
        if (apiKey.isNotEmpty()) {
            builder.header("Authorization", "Bearer $apiKey")
        }
        val request = builder
            .post(bodyJson.toRequestBody(jsonMedia))
            .build()

        // runInterruptible lets coroutine cancellation interrupt the blocking execute. use closes
        // the response, and a missing body becomes an empty array.
        val (code, bytes) = runInterruptible(Dispatchers.IO) {
            FuelHttp.client.newCall(request).execute().use { response ->
                response.code to (response.body?.bytes() ?: ByteArray(0))
            }
        }
        if (code !in 200..299) {
            throw BackendException.BadStatus(code, bytes.decodeToString().take(500))
        }
        // A 2xx reply with no bytes is an error, so callers never decode or receive empty data.
        if (bytes.isEmpty()) throw BackendException.NoContent()
        return bytes
    }
}
