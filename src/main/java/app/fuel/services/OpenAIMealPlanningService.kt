/*
 * Turns a MealPlanRequest into a MealPlanResult by asking the OpenAI client for a structured JSON
 * reply, then checking and recomputing that reply locally. generatePlan builds a system prompt
 * from the rules plus the NutritionDatabase catalog and a user message from the request. It sends
 * both with a JSON schema that limits food keys, units and sections to allowed values, and decodes
 * the reply into the private LLM classes. The companion's map keeps only known foods, clamps units
 * and quantities, and recomputes macros for each item. It rejects replies whose day or meal counts
 * differ from the request, then rebuilds the grocery list and fills empty instruction lists with
 * local defaults.
 */
package app.fuel.services

import app.fuel.model.GroceryLine
import app.fuel.model.GroceryListResult
import app.fuel.model.GrocerySection
import app.fuel.model.GrocerySectionGroup
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealPlanResult
import app.fuel.model.MealType
import app.fuel.model.ParsedFoodItem
import app.fuel.model.PlanDay
import app.fuel.model.PlannedMeal

import java.util.concurrent.CancellationException

import kotlin.math.ceil

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/// Generazione del piano pasti via OpenAI in structured outputs (schema JSON
/// stretto su chiavi + unità).
class OpenAIMealPlanningService(
    private val client: OpenAIClient,
) : MealPlanningService {

    /**
     * Fails instead of returning a partial plan: any decode or shape problem surfaces as an
     * exception from structured or from map, and the caller receives that exception.
     */
    override suspend fun generatePlan(request: MealPlanRequest): MealPlanResult {
        // The request targets are written into the rules as integers, so a target of 2150.7 kcal
        // becomes 2150. The text ends with the catalog heading, because the catalog lines are
        // appended right after it.
        val instructions = """
            Sei il planner nutrizionale di Fuel, app fitness italiana. Genera piani pasto realistici per meal prep ad alta proteina, usando solo gli alimenti del catalogo. Rispondi solo con JSON valido nello schema richiesto.
            Regole:
            - Crea esattamente ${request.days} giorni e ${request.mealsPerDay} pasti per giorno.
            - Ogni giorno deve avvicinarsi a ${request.calorieTarget.toInt()} kcal e ${request.proteinTarget.toInt()}g proteine.
            - Usa preferiti quando sensato; escludi completamente gli alimenti da evitare.
            - Le quantità dei pasti sono per singolo pasto, non per l'intero piano.
            - La lista spesa deve contenere solo ingredienti usati nel piano, aggregati per tutto il piano.
            - Non aggiungere sale, spezie, bevande, salse o ingredienti non presenti nei pasti.
            - Nomi, note e istruzioni in italiano, concreti e brevi.

            Catalogo alimenti consentiti:
        """.trimIndent()
        // The catalog is joined after a single newline, so each food line follows the heading
        // directly. It is rebuilt from NutritionDatabase on every call.
        val instructionsWithCatalog = instructions + "\n" + foodCatalogPrompt

        // Empty preferred or avoided lists are written as "nessuno" rather than left blank, so the
        // model always sees an explicit value for both fields.
        val input = """
            Target: ${request.calorieTarget.toInt()} kcal, ${request.proteinTarget.toInt()}g proteine, ${request.mealsPerDay} pasti/giorno, ${request.days} giorni.
            Giorni allenamento/settimana: ${request.trainingDaysPerWeek}.
            Preferiti: ${if (request.preferredFoods.isEmpty()) "nessuno" else request.preferredFoods.joinToString(", ")}.
            Da evitare: ${if (request.avoidedFoods.isEmpty()) "nessuno" else request.avoidedFoods.joinToString(", ")}.
        """.trimIndent()

        try {
            // The schema name, the schema built by the companion getter and LLMPlan.serializer()
            // must describe the same shape: every property listed as required in the schema is a
            // constructor parameter without a default in the LLM classes.
            val llm = client.structured(
                system = instructionsWithCatalog,
                user = input,
                schemaName = "meal_plan_with_grocery",
                schemaJson = schema,
                deserializer = LLMPlan.serializer(),
            )
            // map can throw OpenAIException.Decode after a successful network call. That exception
            // is caught by the generic branch below, like transport errors.
            return map(llm, request)
        } catch (error: CancellationException) {
            // Cancellation is caught first and rethrown untouched, so coroutine cancellation is
            // neither logged as a planning failure nor turned into a different exception.
            throw error
        } catch (error: Exception) {
            Log.error("ai", "OpenAI meal plan failed, using offline planner: ${error.message}", error)
            // The error is only logged here and then rethrown. This method itself never falls back
            // to another planner.
            throw error
        }
    }

    companion object {
        /**
         * A getter rather than a stored value, so the enum always matches whatever
         * NutritionDatabase.all holds at the moment the schema is built.
         */
        private val foodKeys: List<String>
            get() = NutritionDatabase.all.map { it.key }

        /**
         * One line per food with key, display name, meal unit and section raw value. These are the
         * same keys that the schema's matchedKey enums accept.
         */
        private val foodCatalogPrompt: String
            get() = NutritionDatabase.all.joinToString("\n") { def ->
                "${def.key}: ${def.displayName}, unità pasto ${def.unit}, reparto ${def.section.raw}"
            }

        // Schema della risposta: chiavi, unità e reparti limitati ai valori ammessi.
        private val schema: JsonObject
            get() {
                // Read once so the same key list feeds both matchedKey enums, for meal items and
                // for grocery lines.
                val keys = foodKeys
                // Meal items may use kitchen measures, while grocery lines are limited to g, ml
                // and unità. The local normalizers map anything else back to the food's own unit.
                val mealUnits = listOf("g", "ml", "unità", "cucchiaio", "cucchiaino", "fetta", "scoop")
                val groceryUnits = listOf("g", "ml", "unità")
                // The grocery section enum follows the declaration order of GrocerySection, the
                // same order reconcileGrocery uses to group lines.
                val sections = GrocerySection.entries.map { it.raw }
                return buildJsonObject {
                    put("type", "object")
                    // additionalProperties false together with a required list naming every
                    // property, at each object level, means the decoded object carries exactly the
                    // fields of the matching LLM class.
                    put("additionalProperties", false)
                    putJsonArray("required") {
                        add("days")
                        add("grocery")
                        add("prepInstructions")
                        add("storageInstructions")
                    }
                    putJsonObject("properties") {
                        putJsonObject("days") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "object")
                                put("additionalProperties", false)
                                putJsonArray("required") {
                                    add("meals")
                                }
                                putJsonObject("properties") {
                                    putJsonObject("meals") {
                                        put("type", "array")
                                        putJsonObject("items") {
                                            put("type", "object")
                                            put("additionalProperties", false)
                                            putJsonArray("required") {
                                                add("name")
                                                add("mealType")
                                                add("prepNote")
                                                add("items")
                                            }
                                            putJsonObject("properties") {
                                                putJsonObject("name") {
                                                    put("type", "string")
                                                }
                                                putJsonObject("mealType") {
                                                    put("type", "string")
                                                    // The four literals are passed to MealType.fromRaw
                                                    // during mapping. The model's choice is not checked
                                                    // against position in the day.
                                                    putJsonArray("enum") {
                                                        add("breakfast")
                                                        add("lunch")
                                                        add("dinner")
                                                        add("snack")
                                                    }
                                                }
                                                putJsonObject("prepNote") {
                                                    put("type", "string")
                                                }
                                                putJsonObject("items") {
                                                    put("type", "array")
                                                    putJsonObject("items") {
                                                        put("type", "object")
                                                        put("additionalProperties", false)
                                                        putJsonArray("required") {
                                                            add("matchedKey")
                                                            add("quantity")
                                                            add("unit")
                                                        }
                                                        putJsonObject("properties") {
                                                            putJsonObject("matchedKey") {
                                                                put("type", "string")
                                                                putJsonArray("enum") {
                                                                    // Restricting matchedKey to catalog keys lets
                                                                    // mapItem look each one up in NutritionDatabase.
                                                                    // Unmatched keys are still dropped there.
                                                                    for (key in keys) add(key)
                                                                }
                                                            }
                                                            putJsonObject("quantity") {
                                                                put("type", "number")
                                                            }
                                                            putJsonObject("unit") {
                                                                put("type", "string")
                                                                putJsonArray("enum") {
                                                                    for (unit in mealUnits) add(unit)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        putJsonObject("grocery") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "object")
                                put("additionalProperties", false)
                                putJsonArray("required") {
                                    add("matchedKey")
                                    add("quantity")
                                    add("unit")
                                    add("section")
                                }
                                putJsonObject("properties") {
                                    putJsonObject("matchedKey") {
                                        put("type", "string")
                                        putJsonArray("enum") {
                                            for (key in keys) add(key)
                                        }
                                    }
                                    putJsonObject("quantity") {
                                        put("type", "number")
                                    }
                                    putJsonObject("unit") {
                                        put("type", "string")
                                        putJsonArray("enum") {
                                            for (unit in groceryUnits) add(unit)
                                        }
                                    }
                                    // The model must send a section, but groceryLine ignores it
                                    // and takes the section from the food definition.
                                    putJsonObject("section") {
                                        put("type", "string")
                                        putJsonArray("enum") {
                                            for (section in sections) add(section)
                                        }
                                    }
                                }
                            }
                        }
                        putJsonObject("prepInstructions") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "string")
                            }
                        }
                        putJsonObject("storageInstructions") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "string")
                            }
                        }
                    }
                }
            }

        /**
         * Counts below 1 are treated as 1, so a request for 0 days still needs one day from the
         * model. Extra days from the model are dropped by take. Each kept day must end with
         * exactly mealsPerDay meals after filtering.
         */
        private fun map(llm: LLMPlan, request: MealPlanRequest): MealPlanResult {
            val days = maxOf(request.days, 1)
            val mealsPerDay = maxOf(request.mealsPerDay, 1)
            // AI edge: il provider non ha rispettato la struttura richiesta
            if (llm.days.size < days) throw OpenAIClient.OpenAIException.Decode()
            // dayIndex is the position after take, starting at 0, not any index the model might
            // imply.
            val plannedDays = llm.days.take(days).mapIndexed { index, llmDay ->
                PlanDay(dayIndex = index, meals = mapMeals(llmDay.meals, request))
            }
            // AI edge: piano vuoto o con pasti vuoti scartati dal filtro
            if (plannedDays.size != days || plannedDays.any { it.meals.size != mealsPerDay }) {
                throw OpenAIClient.OpenAIException.Decode()
            }
            // The fallback lists are passed as arguments, so defaultPrep runs even when the
            // model's prep list is kept.
            return MealPlanResult(
                days = plannedDays,
                grocery = reconcileGrocery(llm.grocery, plannedDays),
                prepInstructions = llm.prepInstructions.cleaned(defaultPrep(plannedDays)),
                storageInstructions = llm.storageInstructions.cleaned(defaultStorage()),
            )
        }

        private fun mapMeals(meals: List<LLMMeal>, request: MealPlanRequest): List<PlannedMeal> {
            // Only the first mealsPerDay meals are considered, so extra meals from the model are
            // discarded before filtering.
            val limit = maxOf(request.mealsPerDay, 1)
            return meals.take(limit).mapNotNull { llmMeal ->
                val items = llmMeal.items.mapNotNull(::mapItem)
                // AI edge: pasto senza alimenti riconosciuti: scartato (può diventare piano vuoto).
                if (items.isEmpty()) return@mapNotNull null
                val type = MealType.fromRaw(llmMeal.mealType)
                // A blank model name is replaced by the meal type's label, so every meal has a
                // non-empty name.
                val name = llmMeal.name.trim().ifEmpty { type.label }
                // The image seed combines the final name with the matched keys in item order, so
                // the same meal and ingredients give the same seed.
                PlannedMeal(
                    name = name,
                    mealType = type,
                    items = items,
                    prepNote = llmMeal.prepNote.trim(),
                    imageSeed = MockFoodParsingService.seed(name + items.mapNotNull { it.matchedKey }.joinToString("")),
                )
            }
        }

        /**
         * Returns null only when the key is not in NutritionDatabase. Every other field is
         * repaired rather than rejected: the unit falls back to the food's unit and the quantity
         * is clamped.
         */
        private fun mapItem(item: LLMPlanItem): ParsedFoodItem? {
            val food = NutritionDatabase.definition(item.matchedKey) ?: return null
            val unit = normalizedMealUnit(item.unit, food.unit)
            val quantity = boundedMealQuantity(item.quantity, unit)
            // Macros are recomputed from the food's values per 100 g, ignoring any numbers from
            // the model. For a food at 165 kcal per 100 g and 150 g, the factor is 1.5, giving
            // 247.5 kcal.
            val grams = gramsFor(food, quantity, unit)
            val m = food.macrosPer100.times(grams / 100.0)
            return ParsedFoodItem(
                name = food.displayName,
                quantity = round1(quantity),
                unit = unit,
                calories = round1(m.calories),
                protein = round1(m.protein),
                carbs = round1(m.carbs),
                fat = round1(m.fat),
                matchedKey = food.key,
            )
        }

        /// Riconcilia la spesa con le quantità realmente deterministiche dei pasti.
        private fun reconcileGrocery(lines: List<LLMGroceryLine>, days: List<PlanDay>): GroceryListResult {
            // usedKeys comes from the already-clamped plan items. The model's grocery list can
            // therefore only name foods that actually appear in the final meals.
            val planItems = days.flatMap { it.meals }.flatMap { it.items }
            val usedKeys = planItems.mapNotNull { it.matchedKey }.toSet()
            // These per-key lines come straight from the plan quantities. They are used only for
            // used keys that the model's grocery list left out.
            val deterministicLines = aggregatePlanIngredients(days)
            val mapped = LinkedHashMap<String, GroceryLine>()

            for (line in lines) {
                // Grocery lines for foods not used in any meal are discarded, even if the key is
                // valid.
                if (line.matchedKey !in usedKeys) continue
                val food = NutritionDatabase.definition(line.matchedKey) ?: continue
                val mappedLine = groceryLine(line, food)
                val existing = mapped[food.key]
                // Duplicate model lines for one key are summed, keeping the name, unit and section
                // of the first. Both come from groceryLine, so their units already agree.
                mapped[food.key] = if (existing != null) {
                    GroceryLine(
                        name = existing.name,
                        quantity = existing.quantity + mappedLine.quantity,
                        unit = existing.unit,
                        section = existing.section,
                    )
                } else {
                    mappedLine
                }
            }

            // AI edge: gli ingredienti dei pasti assenti dalla spesa del modello vengono aggiunti dalle quantità del piano.
            for (key in usedKeys) {
                if (mapped[key] == null) {
                    deterministicLines[key]?.let { mapped[key] = it }
                }
            }

            // Sections keep GrocerySection declaration order, lines within a section are sorted by
            // display name, and sections with no lines are omitted.
            val sections = GrocerySection.entries.mapNotNull { section ->
                val sectionItems = mapped.values
                    .filter { it.section == section }
                    .sortedBy { it.name }
                if (sectionItems.isEmpty()) null else GrocerySectionGroup(section = section, lines = sectionItems)
            }
            return GroceryListResult(sections)
        }

        /**
         * Converts one model line into the food's own grocery unit and rounds it up. The result is
         * never below 1, and the model's quantity is trusted apart from the clamp at zero.
         */
        private fun groceryLine(line: LLMGroceryLine, food: FoodDefinition): GroceryLine {
            val requestedUnit = normalizedGroceryUnit(line.unit, food.groceryUnit)
            // Negative quantities become 0, and the final maxOf below then lifts them to 1.
            val requestedQuantity = maxOf(line.quantity, 0.0)
            val gramsPerUnit = food.gramsPerUnit
            // Counted foods with a known weight per unit are rounded up to whole units; for
            // example, 250 g at 60 g each gives 4.17, which becomes 5. A count asked for a weighed
            // food is turned into grams first. Anything else is rounded to the food's grocery
            // unit.
            val quantity = when {
                food.groceryUnit == "unità" && gramsPerUnit != null ->
                    ceil(if (requestedUnit == "unità") requestedQuantity else requestedQuantity / gramsPerUnit)
                requestedUnit == "unità" -> roundedGrocery(food.grams(requestedQuantity), food.groceryUnit)
                else -> roundedGrocery(requestedQuantity, food.groceryUnit)
            }
            return GroceryLine(
                name = food.displayName,
                quantity = maxOf(quantity, 1.0),
                unit = food.groceryUnit,
                section = food.section,
            )
        }

        /**
         * Sums grams per matched key across all days and meals, then converts each total to the
         * food's grocery unit. For example, 150 g twice gives 300 g, which stays 300; 143 g
         * becomes 150.
         */
        private fun aggregatePlanIngredients(days: List<PlanDay>): Map<String, GroceryLine> {
            val grams = LinkedHashMap<String, Double>()
            val items = days
                .flatMap { it.meals }
                .flatMap { it.items }
            for (item in items) {
                // Items without a key or with a key unknown to NutritionDatabase add nothing to
                // the totals.
                val key = item.matchedKey ?: continue
                val food = NutritionDatabase.definition(key) ?: continue
                grams[key] = (grams[key] ?: 0.0) + gramsFor(food, item.quantity, item.unit)
            }
            val lines = LinkedHashMap<String, GroceryLine>()
            for ((key, usedGrams) in grams) {
                val food = NutritionDatabase.definition(key) ?: continue
                val gramsPerUnit = food.gramsPerUnit
                val quantity = when {
                    // Counted foods with a known weight per unit get ceil(total grams / grams per
                    // unit), so 130 g at 60 g each becomes 3 units.
                    food.groceryUnit == "unità" && gramsPerUnit != null ->
                        ceil(usedGrams / gramsPerUnit)
                    else -> roundedGrocery(usedGrams, food.groceryUnit)
                }
                lines[key] = GroceryLine(
                    name = food.displayName,
                    quantity = maxOf(quantity, 1.0),
                    unit = food.groceryUnit,
                    section = food.section,
                )
            }
            return lines
        }

        private fun gramsFor(food: FoodDefinition, quantity: Double, unit: String): Double {
            // g and ml are both counted as grams one to one. Every other unit is converted by
            // food.grams.
            return if (unit == "g" || unit == "ml") quantity else food.grams(quantity)
        }

        /**
         * Unrecognized spellings fall back to the food's own meal unit instead of failing, so the
         * quantity is then read in that unit.
         */
        private fun normalizedMealUnit(raw: String, fallback: String): String =
            when (raw.lowercase().trim()) {
                "g", "gr", "grammi" -> "g"
                "ml" -> "ml"
                "unità", "unita", "pz", "piece" -> "unità"
                "cucchiaio", "cucchiai" -> "cucchiaio"
                "cucchiaino", "cucchiaini" -> "cucchiaino"
                "fetta", "fette" -> "fetta"
                "scoop", "misurino" -> "scoop"
                else -> fallback
            }

        /**
         * Same idea as the meal version but only for g, ml and unità. Kitchen measures fall back
         * to the food's grocery unit.
         */
        private fun normalizedGroceryUnit(raw: String, fallback: String): String =
            when (raw.lowercase().trim()) {
                "g", "gr", "grammi" -> "g"
                "ml" -> "ml"
                "unità", "unita", "pz", "piece" -> "unità"
                else -> fallback
            }

        /**
         * Keeps quantities between 0.1 and a ceiling that depends on the unit. For example, 0 g
         * becomes 0.1, 1500 g becomes 1200, and 20 unità becomes 12.
         */
        private fun boundedMealQuantity(quantity: Double, unit: String): Double {
            val normalized = maxOf(quantity, 0.1)
            return when (unit) {
                "g", "ml" -> minOf(normalized, 1_200.0)
                else -> minOf(normalized, 12.0)
            }
        }

        /**
         * Whole units round up to the next integer, so 2.2 becomes 3. Any other unit rounds up to
         * the next multiple of 10, so 143 becomes 150.
         */
        private fun roundedGrocery(quantity: Double, unit: String): Double = when (unit) {
            "unità" -> ceil(quantity)
            else -> ceil(quantity / 10.0) * 10.0
        }

        private fun round1(value: Double): Double = MockFoodParsingService.round1(value)

        /**
         * Trims each string and drops blank ones. Only if nothing remains is the fallback list
         * used in its place.
         */
        private fun List<String>.cleaned(fallback: List<String>): List<String> {
            val cleaned = map { it.trim() }.filter { it.isNotEmpty() }
            return cleaned.ifEmpty { fallback }
        }

        /**
         * The batch-prep step is always present. The meat step is inserted at index 0 so it comes
         * first, and the seafood step is appended last, giving one to three steps.
         */
        private fun defaultPrep(days: List<PlanDay>): List<String> {
            val keys = days.flatMap { it.meals }.flatMap { it.items }.mapNotNull { it.matchedKey }.toSet()
            val steps = mutableListOf("Prepara carboidrati e verdure in batch, poi dividi in contenitori per giorno.")
            if ("pollo" in keys || "tacchino" in keys || "manzo" in keys) {
                steps.add(0, "Cuoci le proteine in padella o al forno e tienile separate dai contorni.")
            }
            if ("salmone" in keys || "gamberi" in keys || "tonno" in keys) {
                steps.add("Consuma pesce e frutti di mare nei primi due giorni.")
            }
            return steps
        }

        /**
         * A fixed list returned whenever the model's storage instructions are empty after
         * cleaning.
         */
        private fun defaultStorage(): List<String> = listOf(
            "Frigo: contenitori ermetici, 3-4 giorni.",
            "Congela le porzioni extra e scongela in frigo la sera prima.",
            "Tieni verdure fresche e condimenti separati fino al consumo.",
        )
    }

    // DTO di decodifica della risposta strutturata (privati del planner).
    @Serializable
    private data class LLMPlan(
        val days: List<LLMDay>,
        val grocery: List<LLMGroceryLine>,
        val prepInstructions: List<String>,
        val storageInstructions: List<String>,
    )

    /**
     * Each decoded day holds only its meals; the day index is assigned later by position in map.
     */
    @Serializable
    private data class LLMDay(val meals: List<LLMMeal>)

    /**
     * mealType stays a raw string here and is converted by MealType.fromRaw during mapping.
     */
    @Serializable
    private data class LLMMeal(
        val name: String,
        val mealType: String,
        val prepNote: String,
        val items: List<LLMPlanItem>,
    )

    /**
     * quantity and unit are kept raw and are clamped and normalized in mapItem, not at decode
     * time.
     */
    @Serializable
    private data class LLMPlanItem(
        val matchedKey: String,
        val quantity: Double,
        val unit: String,
    )

    /**
     * section is decoded because the schema requires it, but groceryLine does not read it.
     */
    @Serializable
    private data class LLMGroceryLine(
        val matchedKey: String,
        val quantity: Double,
        val unit: String,
        val section: String,
    )
}
