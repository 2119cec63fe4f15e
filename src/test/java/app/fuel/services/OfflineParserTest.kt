package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.Confidence
import app.fuel.model.MealType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offline parser (MockFoodParsingService): quantities, estimates, confidence, names and seeds. */
class OfflineParserTest {
    private fun parse(text: String, hour: Int = 13) = MockFoodParsingService.parseSync(text, ParseContext(nowHour = hour))
    private fun AIParsedMeal.rows() = items.map { "${it.name}|${it.quantity} ${it.unit}|${it.calories}|${it.protein}|${it.matchedKey}" }

    @Test
    fun readsUnitsNumberWordsAndScalesKilosAndLitres() {
        val meal = parse("Ho mangiato 200 g pollo, 2 kg patate, mezza banana, 2 cucchiai olio, un litro di latte e due uova")
        assertEquals(
            listOf(
                "Petto di pollo|200.0 g|240.0|46.0|pollo",
                "Patate|2000.0 g|1540.0|40.0|patate",
                "Banana|0.5 unità|53.4|0.7|banana",
                "Olio EVO|2.0 cucchiaio|176.8|0.0|olio_evo",
                "Latte scremato|1000.0 ml|360.0|34.0|latte",
                "Uova|2.0 unità|157.3|13.9|uova",
            ),
            meal.rows(),
        )
        // No meal word in the text: the hour decides.
        assertEquals(MealType.LUNCH, meal.mealType)
        assertEquals(MealType.DINNER, parse("per cena 200g pollo", hour = 8).mealType)
        // Five scores of 0.92 and one spoon at 0.80 average 0.90: HIGH, no clarification.
        assertEquals(Confidence.HIGH, meal.confidence)
        assertFalse(meal.needsClarification)
        assertEquals("Petto di pollo, patate e altro", meal.mealName)
    }

    @Test
    fun estimatesUnknownFoodsAndDropsStopwordsAndReferences() {
        val meal = parse("150g seitan, 2 tramezzini, focaccia, anche e il solito")
        assertEquals(
            listOf(
                "Seitan|150.0 g|225.0|12.0|null",
                "Tramezzini|2.0 porzione|300.0|16.0|null",
                "Focaccia|120.0 g|180.0|9.6|null",
            ),
            meal.rows(),
        )
        assertEquals("Seitan, tramezzini e focaccia", meal.mealName)
        // Only estimates: LOW, the card is still shown but asks for a check.
        assertEquals(Confidence.LOW, meal.confidence)
        assertTrue(meal.needsClarification)
        assertEquals("Stima approssimativa — tocca per correggere le quantità.", meal.clarification)

        val nothing = parse("Anche il solito")
        assertEquals("Pasto da chiarire", nothing.mealName)
        assertTrue(nothing.items.isEmpty() && nothing.needsClarification)
        assertTrue(nothing.clarification!!.startsWith("Non ho capito bene."))
        assertEquals(MockFoodParsingService.seed("Anche il solito"), nothing.imageSeed)
    }

    @Test
    fun confidenceLevelsMealNamesAndStableSeed() {
        // A gram match (0.92) and an estimate (0.30) average 0.61: MEDIUM.
        val mixed = parse("200g pollo e 2 tramezzini")
        assertEquals(Confidence.MEDIUM, mixed.confidence)
        assertFalse(mixed.needsClarification)
        assertNull(mixed.clarification)
        assertEquals("Petto di pollo e tramezzini", mixed.mealName)
        // A spoon alone scores 0.80, a portion 0.60.
        assertEquals(Confidence.MEDIUM_HIGH, parse("2 cucchiai olio").confidence)
        val portion = parse("una porzione di pasta")
        assertEquals(listOf("Pasta|1.0 porzione|286.4|10.4|pasta"), portion.rows())
        assertEquals(Confidence.MEDIUM, portion.confidence)
        // The brand suffix is dropped from the title.
        assertEquals("Yogurt greco e banana", parse("ho mangiato 250g yogurt greco e una banana").mealName)

        // The seed depends on the recognised meal, not on how it was written.
        val a = parse("200g pollo e 80g riso")
        val b = parse("ho mangiato 200 grammi di pollo con 80 g di riso", hour = 20)
        assertEquals("Petto di pollo e riso basmati", a.mealName)
        assertEquals(a.imageSeed, b.imageSeed)
        assertNotEquals(a.imageSeed, parse("200g pollo").imageSeed)
        // 64-bit FNV-1a reference values, reduced mod 1 000 000.
        assertEquals(656037, MockFoodParsingService.seed(""))
        assertEquals(641996, MockFoodParsingService.seed("a"))
    }
}
