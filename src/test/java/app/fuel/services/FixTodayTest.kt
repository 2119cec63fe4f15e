package app.fuel.services

import app.fuel.model.FixTodayPlan
import app.fuel.model.MacroSummary
import app.fuel.model.MealType
import org.junit.Assert.assertEquals
import org.junit.Test

/** The offline fix-today dinner (MockFixTodayService): chicken for the protein gap, potatoes for the calories. */
class FixTodayTest {
    private fun fix(current: MacroSummary, target: MacroSummary) =
        MockFixTodayService.suggestSync(current, target, ParseContext(nowHour = 19))

    private fun rows(plan: FixTodayPlan) = plan.suggestedMeal.items.map { "${it.name} ${it.quantity} ${it.unit}" }

    @Test
    fun sizesChickenAndPotatoesWithinClamps() {
        // 46 g protein gap = 200 g chicken; 550 kcal gap - 240 chicken - 113.9 zucchini and oil = 196.1 kcal = 255 g potatoes.
        val plan = fix(MacroSummary(1450.0, 100.0, 150.0, 50.0), MacroSummary(2000.0, 146.0, 220.0, 70.0))
        assertEquals(listOf("Petto di pollo 200.0 g", "Patate 255.0 g", "Zucchine 150.0 g", "Olio EVO 1.0 cucchiaio"), rows(plan))
        assertEquals("Pollo, patate e zucchine", plan.suggestedMeal.name)
        assertEquals(MealType.DINNER, plan.suggestedMeal.mealType)
        assertEquals(2000.0, plan.projected.calories, 0.05)
        assertEquals(152.9, plan.projected.protein, 0.05)

        // A day already over target still gets the minimum portions (80 g, 120 g) ...
        val over = fix(MacroSummary(2500.0, 200.0), MacroSummary(2000.0, 150.0))
        assertEquals(listOf("Petto di pollo 80.0 g", "Patate 120.0 g", "Zucchine 150.0 g", "Olio EVO 1.0 cucchiaio"), rows(over))
        assertEquals(
            "Sei a 200g di proteine e 2500 kcal. Questa cena ti porta a circa 222g proteine e 2802 kcal — " +
                "chiude il gap senza esagerare con i grassi.",
            over.rationale,
        )
        // ... and an empty day the maximum ones (320 g, 400 g).
        val empty = fix(MacroSummary.zero, MacroSummary(3000.0, 200.0))
        assertEquals(listOf("Petto di pollo 320.0 g", "Patate 400.0 g", "Zucchine 150.0 g", "Olio EVO 1.0 cucchiaio"), rows(empty))
    }
}
