/*
 * Checks the offline planner's synchronous plans and the grocery lists built from them. Each test
 * calls MockMealPlanningService.generateSync through plan(), or hands a MealPlanResult built by
 * hand to MockGroceryPlanningService. Whole days are flattened into strings, so one assertion pins
 * names, quantities and units together. The tests cover the slot layout for each meals-per-day
 * value, template rotation across days, excluding avoided foods, protein and carb scaling with
 * clamped factors, and how grocery lines are merged, rounded and grouped into sections.
 */
package app.fuel.services

import app.fuel.model.GroceryListResult
import app.fuel.model.GrocerySection
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealPlanResult
import app.fuel.model.MealType
import app.fuel.model.MealType.BREAKFAST
import app.fuel.model.MealType.DINNER
import app.fuel.model.MealType.LUNCH
import app.fuel.model.MealType.SNACK
import app.fuel.model.ParsedFoodItem
import app.fuel.model.PlanDay
import app.fuel.model.PlannedMeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offline planner (MockMealPlanningService) and the grocery list built from its plan. */
class OfflinePlannerTest {
    /**
     * The arguments go to MealPlanRequest by position; the fifth and seventh are held at an empty
     * list and 5 in every test, so only calories, protein, meals, days and the avoid list vary.
     */
    private fun plan(kcal: Double = 2000.0, protein: Double = 150.0, meals: Int = 4, days: Int = 1, avoid: List<String> = emptyList()) =
        MockMealPlanningService.generateSync(MealPlanRequest(kcal, protein, meals, days, emptyList(), avoid, 5))

    private fun MealPlanResult.names(day: Int) = days[day].meals.map { it.name }
    /**
     * Each item prints as "name quantity unit". Quantities are Doubles, so whole grams read "260.0
     * g", and day must be a valid index into days.
     */
    private fun MealPlanResult.items(day: Int) = days[day].meals.map { m -> m.items.map { "${it.name} ${it.quantity} ${it.unit}" } }

    @Test
    fun slotsFollowMealsPerDayAndTemplatesRotate() {
        // Only day 0 is read, since the slot layout here depends on meals per day alone.
        fun types(meals: Int) = plan(meals = meals).days[0].meals.map { it.mealType }
        // The requested count is not the slot count at the low or high end: 1 yields two slots,
        // and 7 yields five.
        assertEquals(listOf(LUNCH, DINNER), types(1))
        assertEquals(listOf(BREAKFAST, LUNCH, DINNER), types(3))
        assertEquals(listOf(BREAKFAST, LUNCH, SNACK, DINNER), types(4))
        assertEquals(listOf(BREAKFAST, SNACK, LUNCH, SNACK, DINNER), types(7))
        // Zero requested days still produces one day.
        assertEquals(1, plan(days = 0).days.size)

        // Slot s of day d takes template (d + s) mod 3 of its pool.
        val p = plan(days = 2)
        // Day indices count from 0.
        assertEquals(listOf(0, 1), p.days.map { it.dayIndex })
        assertEquals(listOf("Overnight oats proteici", "Pasta al tonno", "Yogurt greco e mandorle", "Salmone, patate e spinaci"), p.names(0))
        // Day 1's dinner is slot 3, so it takes template (1 + 3) mod 3 = 1 of the dinner pool. Day
        // 0's dinner takes template 0.
        assertEquals(listOf("Uova strapazzate e avena", "Manzo, patate e insalata", "Shake proteico e banana", "Pollo, patate e broccoli"), p.names(1))
    }

    @Test
    fun avoidedFoodsAreSkippedByKeyOrName() {
        // "SALMONE" is in capitals and "Petto di pollo" is a display name, yet both exclude their
        // keys. Matching therefore ignores case and accepts either the name or the key.
        val p = plan(days = 3, avoid = listOf("Petto di pollo", "SALMONE"))
        val keys = p.days.flatMap { d -> d.meals.flatMap { m -> m.items.mapNotNull { it.matchedKey } } }
        assertTrue(keys.none { it == "pollo" || it == "salmone" })
        // Once chicken and salmon are excluded, every day's dinner is the same template.
        assertEquals(List(3) { "Tacchino e riso" }, p.days.map { it.meals.last().name })
        // Lunches move relative to the unrestricted plan, where day 0 had Pasta al tonno. Rotation
        // runs over the templates that remain.
        assertEquals(listOf("Manzo, patate e insalata", "Pasta al tonno", "Manzo, patate e insalata"), p.days.map { it.meals[1].name })
        // When every template of a slot holds an avoided food, the whole pool is used again.
        assertEquals("Overnight oats proteici", plan(meals = 3, avoid = listOf("avena", "banana")).names(0)[0])
    }

    @Test
    fun scalesProteinThenCarbsWithinClamps() {
        // Day 0 with two meals: "Pollo, riso e zucchine" and "Pollo, patate e broccoli", 103.4 g protein.
        fun day(kcal: Double, protein: Double) = plan(kcal, protein, meals = 2).items(0)
        // Only the chicken, rice and potato grams vary between cases; zucchini, broccoli and oil
        // keep the same portions at every target. At 5000 kcal and 300 g protein, the protein
        // factor 300/103.4 ≈ 2.9 is cut to 1.7 and the carb factor to 1.9. At 500 kcal and 30 g,
        // they are raised to 0.7 and 0.55.
        fun expected(pollo1: Int, riso: Int, pollo2: Int, patate: Int) = listOf(
            listOf("Petto di pollo $pollo1.0 g", "Riso basmati $riso.0 g", "Zucchine 150.0 g", "Olio EVO 1.0 cucchiaio"),
            listOf("Petto di pollo $pollo2.0 g", "Patate $patate.0 g", "Broccoli 150.0 g", "Olio EVO 1.0 cucchiaio"),
        )
        // Protein × 150/103.4, then carbs × 2000/1348.8, rounded to 5 g.
        assertEquals(expected(260, 120, 290, 295), day(2000.0, 150.0))
        // Factors clamped to 1.7 and 1.9 ...
        assertEquals(expected(305, 150, 340, 380), day(5000.0, 300.0))
        // ... and to 0.7 and 0.55.
        assertEquals(expected(125, 45, 140, 110), day(500.0, 30.0))

        // The grocery list is built from the scaled grams.
        val lines = plan(2000.0, 150.0, meals = 2).grocery.allLines.map { "${it.name} ${it.quantity} ${it.unit}" }
        // Chicken sums across both meals: 260 + 290 = 550 g. Potatoes go from 295 up to 300 g, and
        // the two oil spoons become 20 ml. Lines are ordered by section first, then by name.
        assertEquals(
            listOf("Petto di pollo 550.0 g", "Patate 300.0 g", "Riso basmati 120.0 g", "Broccoli 150.0 g", "Zucchine 150.0 g", "Olio EVO 20.0 ml"),
            lines,
        )
    }

    @Test
    fun groceryLinesAggregateAndRoundBySection() {
        // Macros are zero because grocery lines here depend only on name, quantity, unit and
        // matched key.
        fun item(name: String, qty: Double, unit: String, key: String?) =
            ParsedFoodItem(name = name, quantity = qty, unit = unit, calories = 0.0, protein = 0.0, carbs = 0.0, fat = 0.0, matchedKey = key)
        // Each day wraps its items in one lunch, so meal structure doesn't affect the list.
        fun day(i: Int, vararg items: ParsedFoodItem) =
            PlanDay(dayIndex = i, meals = listOf(PlannedMeal(name = "m", mealType = MealType.LUNCH, items = items.toList(), prepNote = "", imageSeed = 1)))
        // The plan's own grocery list and the two trailing lists are empty. The expected lines
        // therefore come from groceryList alone.
        val plan = MealPlanResult(
            listOf(
                day(0, item("Uova", 3.0, "unità", "uova"), item("Petto di pollo", 123.0, "g", "pollo"), item("Latte", 205.0, "ml", "latte"),
                    item("Banana", 1.0, "unità", "banana"), item("Focaccia", 120.0, "g", null)),
                day(1, item("Uova", 1.5, "unità", "uova"), item("Petto di pollo", 100.0, "g", "pollo"), item("Zucchine", 40.0, "g", "zucchine")),
            ),
            GroceryListResult(emptyList()), emptyList(), emptyList(),
        )
        // Worked through: chicken 123 + 100 = 223 g rounds up to 230. Milk 205 rounds up to 210 ml
        // and takes its catalogue name "Latte scremato", not the item's "Latte". Eggs come to 3 +
        // 1.5 = 4.5 units, which becomes 5. Focaccia has no key and is dropped.
        val groups = MockGroceryPlanningService().groceryList(plan).groups
        // Pieces round up to whole units (247.5 g of 55 g eggs = 5), weights up to the next 10;
        // sections in declaration order, lines by name, unmatched items and empty sections dropped.
        assertEquals(
            listOf(
                GrocerySection.PROTEINE to listOf("Petto di pollo 230.0 g", "Uova 5.0 unità"),
                GrocerySection.VERDURA_FRUTTA to listOf("Banana 1.0 unità", "Zucchine 40.0 g"),
                GrocerySection.LATTICINI to listOf("Latte scremato 210.0 ml"),
            ),
            groups.map { g -> g.section to g.lines.map { "${it.name} ${it.quantity} ${it.unit}" } },
        )
    }
}
