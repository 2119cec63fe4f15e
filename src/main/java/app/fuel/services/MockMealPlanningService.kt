/*
 * Generates a fixed-rule meal plan. For each day, each meal slot takes a template from its type's
 * pool, rotating by day and slot and skipping templates with avoided foods. Template ingredients
 * become items, and each day is then scaled toward the calorie and protein targets. The scaled
 * days feed the grocery service, and prep tips depend on which protein keys are present.
 * Quantities are rebuilt from grams after scaling, so rounding is applied again to the final
 * amounts.
 */
package app.fuel.services

import app.fuel.model.GroceryListResult
import app.fuel.model.MacroSummary
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealPlanResult
import app.fuel.model.ParsedFoodItem
import app.fuel.model.PlanDay
import app.fuel.model.PlannedMeal

import kotlinx.coroutines.delay

class MockMealPlanningService : MealPlanningService {

    override suspend fun generatePlan(request: MealPlanRequest): MealPlanResult {
        // Waits 600 ms, then returns the same result as the synchronous path.
        delay(600)
        return generateSync(request)
    }

    companion object {
        fun generateSync(request: MealPlanRequest): MealPlanResult {
            val mealTypes = Templates.sequence(request.mealsPerDay)
            // Lowercased so matching ignores case for both raw keys and display names.
            val avoided = request.avoidedFoods.map { it.lowercase() }.toSet()

            val planDays = mutableListOf<PlanDay>()
            // Produces at least one day even when the request asks for zero or fewer.
            for (day in 0 until maxOf(request.days, 1)) {
                val meals = mutableListOf<PlannedMeal>()
                for ((slot, type) in mealTypes.withIndex()) {
                    val pool = Templates.pool(type)
                    // Skip templates containing an avoided food (by key or display name)
                    val allowed = pool.filter { t ->
                        t.ingredients.none { (raw, _) ->
                            if (avoided.contains(raw)) return@none true
                            val display = NutritionDatabase.definition(raw)?.displayName?.lowercase() ?: ""
                            avoided.contains(display)
                        }
                    }
                    // If every template holds an avoided food, the whole pool is used, so avoided
                    // foods can still appear.
                    val candidates = if (allowed.isEmpty()) pool else allowed
                    // Rotation across days and slots, e.g. day 1, slot 2 with 3 candidates picks
                    // index (1+2)%3 = 0.
                    val template = candidates[(day + slot) % candidates.size]
                    meals += buildMeal(template)
                }
                val scaledMeals = scaleDay(meals, request.calorieTarget, request.proteinTarget)
                planDays += PlanDay(dayIndex = day, meals = scaledMeals.toMutableList())
            }

            // The grocery service reads only the days, so empty placeholders fill the other
            // fields.
            val skeleton = MealPlanResult(planDays, GroceryListResult(emptyList()), emptyList(), emptyList())
            val grocery = MockGroceryPlanningService().groceryList(skeleton)
            val prep = prepInstructions(planDays)
            val storage = storageInstructions()
            return MealPlanResult(planDays, grocery, prep, storage)
        }

        private fun buildMeal(t: MealTemplate): PlannedMeal {
            // Ingredients missing from the database are dropped silently.
            val items = t.ingredients.mapNotNull { (raw, grams) ->
                NutritionDatabase.definition(raw)?.let { makeItem(it, grams) }
            }
            return PlannedMeal(
                name = t.name, mealType = t.type, items = items,
                prepNote = t.prepNote, imageSeed = MockFoodParsingService.seed(t.name)
            )
        }

        private fun makeItem(def: FoodDefinition, grams: Double): ParsedFoodItem {
            // Macros come from the exact grams, not from the rounded display quantity.
            val m = def.macrosPer100 * (grams / 100.0)
            val gramsPerUnit = def.gramsPerUnit
            val qty: Double
            val unitLabel: String
            if (gramsPerUnit != null && (def.unit == "unità" || def.unit == "scoop" || def.unit == "cucchiaio")) {
                val units = grams / gramsPerUnit
                // Rounds to the nearest half unit with a floor of 0.5, e.g. 130 g at 60 g per unit
                // is 2.17 units, then 4.33 halves, which rounds to 4, giving 2.0.
                qty = maxOf(0.5, (units * 2).roundedHalfUp() / 2.0)
                unitLabel = def.unit
            } else {
                // Rounds to the nearest 5 g, e.g. 143 g gives 28.6, which rounds to 29, giving
                // 145.
                qty = 5 * (grams / 5).roundedHalfUp()
                unitLabel = "g"
            }
            return ParsedFoodItem(
                name = def.displayName, quantity = qty, unit = unitLabel,
                calories = round1(m.calories), protein = round1(m.protein), carbs = round1(m.carbs), fat = round1(m.fat),
                matchedKey = def.key
            )
        }

        /** Proportionally adjust protein first, then carbs, for one day. */
        private fun scaleDay(meals: List<PlannedMeal>, kcalTarget: Double, proteinTarget: Double): List<PlannedMeal> {
            // Mutable grams per item, so both scaling passes can act on the same values.
            class Line(val def: FoodDefinition, var grams: Double)

            // Work on mutable per-item grams keyed by position
            val lines = meals.map { meal ->
                meal.items.mapNotNull { item ->
                    val key = item.matchedKey ?: return@mapNotNull null
                    val def = NutritionDatabase.definition(key) ?: return@mapNotNull null
                    // Converts displayed quantities back to grams, so values already rounded by
                    // makeItem are the starting point.
                    val grams = if (item.unit == "g" || item.unit == "ml") item.quantity else def.grams(item.quantity)
                    Line(def, grams)
                }.toMutableList()
            }

            fun totals(): MacroSummary {
                var sum = MacroSummary.zero
                for (lineGroup in lines) {
                    for (l in lineGroup) sum += l.def.macrosPer100 * (l.grams / 100.0)
                }
                return sum
            }

            // Step 1: protein
            val proteinTotal = totals().protein
            if (proteinTotal > 0) {
                // The factor is capped to 0.7..1.7, e.g. target 150 over 100 g of protein gives
                // 1.5, and over 50 g gives 3.0, which clamps to 1.7; only proteinKeys foods are
                // resized.
                val proteinFactor = clamp(proteinTarget / proteinTotal, 0.7, 1.7)
                for (group in lines) for (l in group) if (proteinKeys.contains(l.def.key)) l.grams *= proteinFactor
            }
            // Step 2: carbs (recompute after protein scaling)
            val kcalTotal = totals().calories
            if (kcalTotal > 0) {
                // Only carbKeys foods absorb the calorie gap, with the factor limited to
                // 0.55..1.9; other foods keep their grams.
                val carbFactor = clamp(kcalTarget / kcalTotal, 0.55, 1.9)
                for (group in lines) for (l in group) if (carbKeys.contains(l.def.key)) l.grams *= carbFactor
            }

            // Relies on lines[i] lining up with meals[i], which holds because lines was mapped
            // from meals in order.
            return meals.mapIndexed { i, meal ->
                PlannedMeal(
                    name = meal.name, mealType = meal.mealType,
                    items = lines[i].map { makeItem(it.def, it.grams) },
                    prepNote = meal.prepNote, imageSeed = meal.imageSeed
                )
            }
        }

        private fun prepInstructions(days: List<PlanDay>): List<String> {
            val presentKeys = days.flatMap { it.meals }
                .flatMap { it.items }
                .mapNotNull { it.matchedKey }
                .toSet()
                .intersect(proteinKeys)
            val tips = mutableListOf<String>()
            if ("pollo" in presentKeys || "tacchino" in presentKeys)
                tips += "Cuoci pollo e tacchino in batch alla piastra, condisci con spezie e tieni al naturale."
            tips += "Lessa riso e pasta al dente, scola e raffredda subito per evitare che si attacchino."
            tips += "Cuoci le patate al forno a 200° per 25 min, taglio a cubi."
            tips += "Lava e taglia le verdure; saltale 5 min o cuocile al vapore."
            if ("salmone" in presentKeys) tips += "Salmone al forno 12 min a 180°, da consumare entro 2 giorni."
            tips += "Dividi tutto in contenitori per pasto: proteina + carbo + verdura."
            return tips
        }

        private fun storageInstructions(): List<String> = listOf(
            "Frigo: contenitori ermetici, 3–4 giorni. Etichetta con il giorno.",
            "Pollo e carne: consuma entro 3 giorni. Pesce: entro 2.",
            "Congela le porzioni extra; scongela in frigo la sera prima.",
            "Verdure a foglia separate dal resto per non farle ammollare."
        )

        /**
         * Rounds to one decimal half up, e.g. 12.34 gives 123.4, which rounds to 123, giving 12.3.
         */
        private fun round1(x: Double) = (x * 10).roundedHalfUp() / 10.0
    }
}
