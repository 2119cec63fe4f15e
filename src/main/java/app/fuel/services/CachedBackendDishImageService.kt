/*
 * Generates dish images by posting the prompt to the backend's dish-image endpoint; on any failure
 * other than cancellation, it logs the error and delegates to the fallback service. Prompt text is
 * built by DishImagePrompt.
 */
package app.fuel.services

import java.util.concurrent.CancellationException

import kotlinx.serialization.Serializable

/**
 * Image generation through the backend API, falling back to another provider
 * when the backend call fails.
 */
class CachedBackendDishImageService(
    private val client: BackendAIClient,
    private val fallback: DishImageGenerationService,
) : DishImageGenerationService {

    @Serializable
    private data class ImageRequest(val prompt: String)

    override fun prompt(mealName: String, items: List<String>): String = DishImagePrompt.make(mealName, items)

    override suspend fun generate(prompt: String): ByteArray = try {
        client.postData("api/dish-image", ImageRequest(prompt), ImageRequest.serializer())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.error("ai", "Backend image generation failed, using fallback provider: ${e.message}", e)
        fallback.generate(prompt)
    }

    override val hasRemoteProvider: Boolean get() = true
}
