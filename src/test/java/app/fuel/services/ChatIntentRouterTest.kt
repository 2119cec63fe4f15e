package app.fuel.services

import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageKind
import app.fuel.model.FixTodayPlan
import app.fuel.model.MacroSummary
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealPlanResult
import app.fuel.model.AIParsedMeal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** ChatIntentRouter: which intent a message gets, and what resolve answers when a service fails. */
class ChatIntentRouterTest {
    private object FailingParser : FoodParsingService {
        override suspend fun parse(text: String, context: ParseContext): AIParsedMeal = error("offline")
    }
    private object FailingPlanner : MealPlanningService {
        override suspend fun generatePlan(request: MealPlanRequest): MealPlanResult = error("offline")
    }
    private object FailingFixer : FixTodayService {
        override suspend fun suggestFix(current: MacroSummary, target: MacroSummary, context: ParseContext): FixTodayPlan =
            error("offline")
    }

    private fun router(
        parser: FoodParsingService = MockFoodParsingService(),
        assistant: AssistantService? = null,
    ) = ChatIntentRouter(parser, FailingPlanner, MockGroceryPlanningService(), FailingFixer, assistant)

    private val ctx = ParseContext(nowHour = 13)
    private val current = MacroSummary(1200.0, 80.0, 120.0, 40.0)
    private val target = MacroSummary(2000.0, 150.0, 220.0, 70.0)

    @Test
    fun classifiesEachIntentWithPlannerPhrasesFirst() {
        val r = router()
        val expected = mapOf(
            "ho mangiato 250g yogurt greco e una banana" to ChatIntent.LogMeal,
            "300 g di seitan" to ChatIntent.LogMeal,
            "pollo e riso" to ChatIntent.LogMeal,
            "pizza margherita" to ChatIntent.LogMeal,
            "un panino" to ChatIntent.LogMeal,
            "Fix today" to ChatIntent.FixToday,
            "fixami la giornata" to ChatIntent.FixToday,
            "sono indietro con le proteine" to ChatIntent.FixToday,
            // Fix phrases beat plan words, plan words beat food.
            "sistema il piano" to ChatIntent.FixToday,
            "piano con 200g pollo" to ChatIntent.PlanMeals(7, false),
            "cosa mangio stasera? ho 120g di proteine" to ChatIntent.Recommend(120.0),
            "cosa mangio stasera?" to ChatIntent.Recommend(null),
            "cosa mi consigli? ne ho 95 g" to ChatIntent.Recommend(95.0),
            "che cena faccio, sono a 80" to ChatIntent.Recommend(null),
            // Days: first number clamped to 1..7, else week/sette = 7, "due" = 2 unless "tre" too, else 3.
            "fammi la spesa per 3 giorni" to ChatIntent.PlanMeals(3, false),
            "piano proteico per 14 giorni" to ChatIntent.PlanMeals(7, true),
            "piano per 0 giorni" to ChatIntent.PlanMeals(1, false),
            "pianifica la settimana" to ChatIntent.PlanMeals(7, false),
            "spesa per due giorni" to ChatIntent.PlanMeals(2, false),
            "spesa per due o tre giorni" to ChatIntent.PlanMeals(3, false),
            "prepara 5 giorni di pasti con proteine" to ChatIntent.PlanMeals(5, true),
            "meal prep" to ChatIntent.PlanMeals(3, false),
            "ciao" to ChatIntent.Question,
            "grazie mille" to ChatIntent.Question,
            "quante calorie mi restano?" to ChatIntent.Question,
            "la palestra di oggi" to ChatIntent.Question,
            "vorrei capire meglio come funziona questa app" to ChatIntent.Question,
        )
        for ((text, intent) in expected) assertEquals(text, intent, r.classify(text))
    }

    @Test
    fun logMealGivesCardOrClarification() = runBlocking {
        val ok = router().resolve("ho mangiato 250g yogurt greco e una banana", ctx, current, target)
        assertEquals(ChatMessageKind.MEAL_CARD, ok.kind)
        assertEquals("Segnato — pranzo. Stima: 254 kcal · 26g P · 36g C · 1g G. Confidenza alta.", ok.assistantText)
        assertEquals(ok.mealToLog, (ok.card as ChatCardPayload.MealCard).meal)

        // A parser that throws, or one that finds nothing, gives a plain clarification text.
        for ((r, text) in listOf(
            router(FailingParser) to "Riprova con quantità e cibo.",
            router() to "Non ho capito bene. Prova con quantità e cibo, es. \"200g pollo e 80g riso\".",
        )) {
            val res = r.resolve("anche", ctx, current, target)
            assertEquals(text, res.assistantText)
            assertEquals(ChatMessageKind.TEXT, res.kind)
            assertNull(res.card)
            assertNull(res.mealToLog)
        }
    }

    @Test
    fun failingFixerAndPlannerFallBackToOfflineOnes() = runBlocking {
        val fix = router().resolve("fix today", ctx, current, target)
        val offline = MockFixTodayService.suggestSync(current, target, ctx)
        assertEquals(ChatMessageKind.FIX_TODAY_CARD, fix.kind)
        assertEquals(offline.rationale, fix.assistantText)
        assertEquals(offline.suggestedMeal.macros, (fix.card as ChatCardPayload.FixToday).plan.suggestedMeal.macros)

        // A stated protein amount replaces only today's protein.
        val rec = router().resolve("cosa mangio stasera? ho 120g di proteine", ctx, current, target)
        assertEquals("Per chiudere a target stasera, ti consiglio questa cena:", rec.assistantText)
        assertEquals(MacroSummary(1200.0, 120.0, 120.0, 40.0), (rec.card as ChatCardPayload.FixToday).plan.current)

        // "proteico" raises the protein target to at least 170 g; 4 meals a day.
        val plan = router().resolve("piano proteico per 2 giorni", ctx, current, target)
        assertEquals(ChatMessageKind.PLAN_CARD, plan.kind)
        assertEquals("Pronto. Piano 2 giorni, alta proteina, 4 pasti al giorno. Apri Plan per i dettagli e la spesa.", plan.assistantText)
        val expected = MockMealPlanningService.generateSync(MealPlanRequest(2000.0, 170.0, 4, 2, emptyList(), emptyList(), 5))
        val result = plan.planResult!!
        assertEquals(expected.dailyMacros, result.dailyMacros)
        assertEquals(2 to 4, plan.planDays to plan.planMealsPerDay)
        val card = (plan.card as ChatCardPayload.Plan).card
        assertEquals(listOf("Avena", "Burro d'arachidi", "Frutti di bosco", "Yogurt greco 0%"), card.topItems)
        assertEquals(result.grocery.allLines.size, card.groceryCount)
    }

    @Test
    fun questionsUseTheAssistantElseTheLocalSummary() = runBlocking {
        val local = "Oggi sei a 1200/2000 kcal e 80/150g proteine. Ti restano 800 kcal e 70g di proteine. " +
            "Scrivimi cosa hai mangiato, oppure \"fix today\" per una cena su misura."
        val failing = object : AssistantService {
            override suspend fun answer(message: String, current: MacroSummary, target: MacroSummary): String = error("down")
        }
        val empty = object : AssistantService {
            override suspend fun answer(message: String, current: MacroSummary, target: MacroSummary) = ""
        }
        val llm = object : AssistantService {
            override suspend fun answer(message: String, current: MacroSummary, target: MacroSummary) = "Bevi acqua."
        }
        for (a in listOf(null, failing, empty)) {
            val res = router(assistant = a).resolve("quante calorie mi restano?", ctx, current, target)
            assertEquals(local, res.assistantText)
            assertEquals(ChatMessageKind.TEXT, res.kind)
        }
        assertEquals("Bevi acqua.", router(assistant = llm).resolve("ciao", ctx, current, target).assistantText)
        // Remainders never go negative.
        val over = router().resolve("ciao", ctx, MacroSummary(2300.0, 160.0), target).assistantText
        assertTrue(over, over.contains("Ti restano 0 kcal e 0g di proteine."))
    }
}
