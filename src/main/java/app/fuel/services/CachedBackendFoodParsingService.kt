/*
 * Sends meal text and the current hour to a backend endpoint and turns the returned meal into an
 * AIParsedMeal, falling back to another FoodParsingService on failure. The request and response
 * shapes are private serializable classes. The companion's mapper rounds the numbers, normalizes
 * unit names, matches each item against MockFoodParsingService foods and derives an image seed
 * from the meal and item names.
 */
package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.Confidence
import app.fuel.model.MealType
import app.fuel.model.ParsedFoodItem
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

class CachedBackendFoodParsingService(
    private val client: BackendAIClient,
    private val fallback: FoodParsingService,
) : FoodParsingService {
    /**
     * The backend's BackendMeal is converted by map() before it is returned, so callers see the
     * same model whether the backend or the fallback answered.
     */
    override suspend fun parse(text: String, context: ParseContext): AIParsedMeal =
        try {
            client.postJson(
                path = "api/meal-parse",
                body = ParseRequest(text = text, nowHour = context.nowHour),
                requestSerializer = ParseRequest.serializer(),
                responseDeserializer = ParseResponse.serializer(),
            ).meal.map()
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled coroutine stops
            // instead of running the fallback parser.
            throw error
        } catch (error: Exception) {
            // Any backend failure is handled by the local parser.
            Log.error("ai", "Backend parse failed, using fallback parser: ${error.message}", error)
            fallback.parse(text, context)
        }

    @Serializable
    private data class ParseRequest(val text: String, val nowHour: Int)

    @Serializable
    private data class ParseResponse(val meal: BackendMeal)

    /**
     * Meal type and confidence come in as raw strings and are turned into enums only in map().
     */
    @Serializable
    private data class BackendMeal(
        val mealName: String,
        val mealType: String,
        val confidence: String,
        val needsClarification: Boolean,
        val clarification: String,
        val items: List<BackendItem>,
    )

    @Serializable
    private data class BackendItem(
        val name: String,
        val quantity: Double,
        val unit: String,
        val calories: Double,
        val protein: Double,
        val carbs: Double,
        val fat: Double,
    )

    companion object {
        private fun BackendMeal.map(): AIParsedMeal {
            val items = items.map { item ->
                val match = MockFoodParsingService.matchFood(item.name.lowercase())
                ParsedFoodItem(
                    name = item.name,
                    quantity = item.quantity.round1(),
                    unit = item.unit.normalizeUnit(),
                    calories = item.calories.round1(),
                    protein = item.protein.round1(),
                    carbs = item.carbs.round1(),
                    fat = item.fat.round1(),
                    matchedKey = match?.key,
                )
            }
            // The fallback name also feeds imageSeed, so an unnamed meal still gets a stable seed.
            val name = mealName.ifEmpty { "Pasto" }
            return AIParsedMeal(
                mealName = name,
                mealType = MealType.fromRaw(mealType),
                items = items,
                confidence = Confidence.fromRaw(confidence),
                needsClarification = needsClarification && items.isEmpty(),
                clarification = clarification.ifEmpty { null },
                imageSeed = MockFoodParsingService.seed(name + items.joinToString("") { it.name }),
            )
        }

        private fun Double.round1(): Double = MockFoodParsingService.round1(this)

        /**
         * The match uses a trimmed, lowercased copy, but the else branch returns the original
         * string, so "Cup" stays "Cup" and only an empty string becomes "unità".
         */
        private fun String.normalizeUnit(): String = when (lowercase().trim()) {
            "unit", "units", "pc", "pcs", "piece", "pieces", "pz", "unita", "unità" -> "unità"
            "g", "gr", "gram", "grams", "grammo", "grammi" -> "g"
            "ml", "milliliter", "millilitri" -> "ml"
            "slice", "slices", "fetta", "fette" -> "fetta"
            "scoop", "scoops", "misurino", "misurini" -> "scoop"
            "tablespoon", "tbsp", "cucchiaio", "cucchiai" -> "cucchiaio"
            "teaspoon", "tsp", "cucchiaino", "cucchiaini" -> "cucchiaino"
            "serving", "porzione", "porzioni", "portion" -> "porzione"
            else -> ifEmpty { "unità" }
        }
    }
}
