package app.fuel.services

/**
 * Produces a transparent/isolated dish render so a card shows what to eat. The result
 * of [generate] is raw image bytes; [DishImageCache] decodes them with `BitmapFactory`.
 */
interface DishImageGenerationService {
    /** Build the consistent transparent-isolated render prompt for a dish. */
    fun prompt(mealName: String, items: List<String>): String

    /** Render an image for [prompt]. Returns the raw bytes. */
    suspend fun generate(prompt: String): ByteArray

    /** Whether a cloud provider is configured, i.e. [generate] can possibly succeed. */
    val hasRemoteProvider: Boolean
}
