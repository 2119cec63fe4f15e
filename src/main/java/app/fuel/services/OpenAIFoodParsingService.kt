/*
 * Turns a free-text meal description into an AIParsedMeal by asking an OpenAI client for a JSON
 * reply constrained by a fixed schema. parse builds a system prompt that includes the current hour
 * and sends it, with the user text and the schema, to client.structured. The reply is decoded into
 * the private LLMMeal and LLMItem types. map then converts that reply into the app's model types,
 * normalizing units and reusing MockFoodParsingService for rounding, food matching and the image
 * seed. Any failure other than cancellation falls back to MockFoodParsingService.parseSync.
 */
package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.Confidence
import app.fuel.model.MealType
import app.fuel.model.ParsedFoodItem
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.text.trimIndent

/**
 * LLM-backed food parsing with structured outputs.
 * Falls back to the offline parser when the request or decoding fails.
 */
class OpenAIFoodParsingService(private val client: OpenAIClient) : FoodParsingService {

    /**
     * Mirrors one element of the schema's items array, so field names must match the schema's
     * property names for decoding to succeed; each macro value covers the whole stated quantity,
     * as the prompt asks.
     */
    @Serializable private data class LLMItem(
        val name: String,
        val quantity: Double,
        val unit: String,
        val calories: Double,
        val protein: Double,
        val carbs: Double,
        val fat: Double
    )

    /**
     * Decoded form of the whole reply; mealType and confidence arrive as raw strings restricted by
     * the schema enums and are converted to model types in map.
     */
    @Serializable private data class LLMMeal(
        val mealName: String,
        val mealType: String,
        val confidence: String,
        val needsClarification: Boolean,
        val clarification: String,
        val items: List<LLMItem>
    )

    override suspend fun parse(text: String, context: ParseContext): AIParsedMeal {
        /**
         * The Italian instructions set the unit vocabulary that normalizeUnit expects, ask for
         * macros per total quantity rather than per 100 g, and insert context.nowHour so the model
         * can infer mealType; for example, nowHour 13 appears as 13:00.
         */
        val system = """
            Sei il motore di stima nutrizionale di Fuel, app fitness italiana. L'utente descrive cibo in italiano. Restituisci una stima strutturata dei macro.
            Regole:
            - I macro di ogni item sono per la QUANTITÀ TOTALE indicata (non per 100g).
            - unit: "g" per solidi, "ml" per liquidi, "unità" per cibi numerabili (uova, banane),   "cucchiaio" per olio/burro, "fetta" per pane, "scoop" per proteine in polvere.
            - Nomi dei cibi in italiano. Se la quantità è vaga, stima una porzione tipica e abbassa la confidence.
            - mealType: deduci da contesto o dall'ora corrente (${context.nowHour}:00).
            - needsClarification=true solo se il testo non descrive cibo. clarification: stringa vuota se non serve.
            - Sii realistico e conservativo nelle stime.
        """.trimIndent()

        return try {
            val meal = client.structured(
                system = system,
                user = text,
                schemaName = "parsed_meal",
                schemaJson = schema,
                deserializer = LLMMeal.serializer()
            )
            map(meal, originalInput = text)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
            // instead of silently running the offline parser.
            throw e
        } catch (e: Exception) {
            // Network, API and decoding errors all end up here; the error is logged and the same
            // text and context go to the offline parser.
            Log.error("ai", "OpenAI parse failed, using offline parser: ${e.message}", e)
            MockFoodParsingService.parseSync(text, context)
        }
    }

    companion object {
        /**
         * Every property is required and additionalProperties is false at both levels, so a reply
         * that follows the schema carries exactly the LLMMeal and LLMItem fields.
         */
        private val schema: JsonObject = buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            putJsonArray("required") {
                add("mealName")
                add("mealType")
                add("confidence")
                add("needsClarification")
                add("clarification")
                add("items")
            }
            putJsonObject("properties") {
                putJsonObject("mealName") { put("type", "string") }
                // These enum strings are the values that MealType.fromRaw and Confidence.fromRaw
                // receive in map.
                putJsonObject("mealType") {
                    put("type", "string")
                    putJsonArray("enum") {
                        listOf("breakfast", "lunch", "dinner", "snack")
                            .forEach { add(it) }
                    }
                }
                putJsonObject("confidence") {
                    put("type", "string")
                    putJsonArray("enum") {
                        listOf("low", "medium", "mediumHigh", "high")
                            .forEach { add(it) }
                    }
                }
                putJsonObject("needsClarification") { put("type", "boolean") }
                putJsonObject("clarification") { put("type", "string") }
                putJsonObject("items") {
                    put("type", "array")
                    // Schema for each array element, matching LLMItem field for field.
                    putJsonObject("items") {
                        put("type", "object")
                        put("additionalProperties", false)
                        putJsonArray("required") {
                            listOf("name", "quantity", "unit", "calories", "protein", "carbs", "fat")
                                .forEach { add(it) }
                        }
                        putJsonObject("properties") {
                            putJsonObject("name") { put("type", "string") }
                            putJsonObject("quantity") { put("type", "number") }
                            putJsonObject("unit") { put("type", "string") }
                            putJsonObject("calories") { put("type", "number") }
                            putJsonObject("protein") { put("type", "number") }
                            putJsonObject("carbs") { put("type", "number") }
                            putJsonObject("fat") { put("type", "number") }
                        }
                    }
                }
            }
        }

        private fun map(llm: LLMMeal, originalInput: String): AIParsedMeal {
            // matchFood gets the lowercased name while the displayed name keeps the model's
            // casing; matchedKey is null when no food matches.
            val items = llm.items.map { row ->
                val normalizedName = row.name.lowercase()
                ParsedFoodItem(
                    name = row.name,
                    quantity = round1(row.quantity),
                    unit = normalizeUnit(row.unit),
                    calories = round1(row.calories),
                    protein = round1(row.protein),
                    carbs = round1(row.carbs),
                    fat = round1(row.fat),
                    matchedKey = MockFoodParsingService.matchFood(normalizedName)?.key
                )
            }
            // A clarification request is kept only when no items came back; for example,
            // needsClarification true with two items becomes false.
            val needsClarification = llm.needsClarification && items.isEmpty()
            // An empty mealName shows as Pasto and an empty clarification becomes null, but the
            // image seed uses the raw mealName plus all item names joined, so an empty name seeds
            // from the item names alone.
            return AIParsedMeal(
                mealName = if (llm.mealName.isEmpty()) "Pasto" else llm.mealName,
                mealType = MealType.fromRaw(llm.mealType),
                items = items,
                confidence = Confidence.fromRaw(llm.confidence),
                needsClarification = needsClarification,
                clarification = llm.clarification.ifEmpty { null },
                imageSeed = MockFoodParsingService.seed(llm.mealName + items.joinToString("") { it.name })
            )
        }

        /**
         * Delegates so that values from both parsers are rounded the same way.
         */
        private fun round1(x: Double): Double = MockFoodParsingService.round1(x)

        /**
         * Maps English and Italian spellings, trimmed and case-insensitive, onto the prompt's
         * units plus porzione and cucchiaino; for example, " TBSP " becomes cucchiaio. An empty
         * string becomes unità, and any other unknown value is returned exactly as received,
         * untrimmed.
         */
        private fun normalizeUnit(raw: String): String = when (raw.lowercase().trim()) {
            "g", "gr", "grams", "grammi", "grammo", "gram" -> "g"
            "ml", "milliliter", "millilitri" -> "ml"
            "unità", "unita", "unit", "units", "pz", "pc", "pcs", "piece", "pieces", "pieza" -> "unità"
            "cucchiaio", "cucchiai", "tablespoon", "tbsp" -> "cucchiaio"
            "porzione", "porzioni", "portion", "serving" -> "porzione"
            "cucchiaino", "teaspoon", "tsp", "cucchiaini" -> "cucchiaino"
            "fetta", "slice", "slices", "fette" -> "fetta"
            "scoop", "scoops", "misurino", "misurini" -> "scoop"
            else -> if (raw.isEmpty()) "unità" else raw
        }
    }
}
