/*
 * Image service with no remote provider: it builds a text prompt describing a dish, but generate
 * always throws DishImageException, so callers must handle that failure path.
 */
package app.fuel.services

class MockDishImageService : DishImageGenerationService {

    override val hasRemoteProvider: Boolean get() = false
    override fun prompt(mealName: String, items: List<String>): String {
        // Uses the meal name when no items are given, so the ingredient part of the prompt is
        // never empty.
        val ingredients = if (items.isEmpty()) mealName else items.joinToString(", ")
        return "Beautiful editorial food photography of $mealName — $ingredients. " +
            "Warm natural light, plated in a simple white bowl, isolated on a clean transparent background, " +
            "soft contact shadow, shallow depth of field, premium high-protein meal-prep aesthetic, " +
            "appetizing, iOS app card image."
    }

    override suspend fun generate(prompt: String): ByteArray {
        // No image provider in the mock: generation always fails.
        throw DishImageException()
    }
}
