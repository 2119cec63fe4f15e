package app.fuel.services

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The one OkHttpClient shared by OpenAIClient and BackendAIClient; the read timeout leaves room
 * for an image generation, which can take a minute or more.
 */
object FuelHttp {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
}
