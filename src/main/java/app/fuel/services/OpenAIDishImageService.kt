/*
 * Implements dish image generation: DishImagePrompt builds the prompt and the client returns the
 * image bytes.
 */
package app.fuel.services

/**
 * [DishImageGenerationService] basato su OpenAI.
 */
class OpenAIDishImageService(
    private val client: OpenAIClient,
) : DishImageGenerationService {

    override val hasRemoteProvider: Boolean = true

    override fun prompt(mealName: String, items: List<String>): String {
        return DishImagePrompt.make(mealName, items)
    }

    override suspend fun generate(prompt: String): ByteArray {
        // The image size is fixed at 1024x1024 for every request.
        return client.image(prompt, "1024x1024")
    }
}
