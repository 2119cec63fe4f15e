/*
 * Decides what a chat message is asking for and builds the matching ChatResolution: reply text, an
 * optional card, and an optional meal to log or plan to keep. classify normalizes the text and
 * tries keyword rules in a fixed order. Planning-style intents (fix today, plan, recommend) are
 * checked first, then food-log cues, then food-like text, then short loose entries, with Question
 * as the fallback. resolve dispatches on that intent to the injected services. Each service call
 * goes through tryOrNull, so a failure falls back to a Mock service's sync result or a local
 * default, while cancellation still propagates.
 */
package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageKind
import app.fuel.model.Confidence
import app.fuel.model.MacroSummary
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealType
import app.fuel.model.PlanSummaryCard
import java.util.concurrent.CancellationException

/**
 * When assistant is null, questions are answered only by the local answerQuestion macro summary.
 */
class ChatIntentRouter(
    val parser: FoodParsingService,
    val planner: MealPlanningService,
    val grocery: GroceryPlanningService,
    val fixer: FixTodayService,
    val assistant: AssistantService? = null
) {
    /**
     * Order matters: a message such as "prepara un piano da 200g di proteine" contains a quantity
     * but becomes PlanMeals, because plannerIntent runs before the food checks.
     */
    fun classify(text: String): ChatIntent {
        val t = MockFoodParsingService.normalize(text)
        val intent = plannerIntent(t)
        if (intent != null) return intent
        if (isExplicitFoodLog(t)) return ChatIntent.LogMeal
        if (looksLikeFood(t)) return ChatIntent.LogMeal
        if (looksLikeLooseFoodEntry(t)) return ChatIntent.LogMeal
        return ChatIntent.Question
    }

    suspend fun resolve(
        text: String,
        context: ParseContext,
        current: MacroSummary,
        target: MacroSummary
    ): ChatResolution = when (val intent = classify(text)) {
        ChatIntent.LogMeal -> {
            // If parsing throws, errorMeal has no items and needsClarification set, so the
            // clarification branch below replies with its "Riprova" text and logs nothing.
            val parsed = tryOrNull { parser.parse(text, context) } ?: errorMeal()
            // The clarification reply is used only when nothing was parsed; a meal that has items
            // but is flagged for clarification is still shown and logged.
            if (parsed.needsClarification && parsed.items.isEmpty()) {
                ChatResolution(
                    assistantText = parsed.clarification ?: "Non ho capito, riprova.",
                    card = null, kind = ChatMessageKind.TEXT,
                    mealToLog = null
                )
            } else {
                ChatResolution(
                    assistantText = buildMealReply(parsed),
                    card = ChatCardPayload.MealCard(parsed),
                    kind = ChatMessageKind.MEAL_CARD,
                    mealToLog = parsed
                )
            }
        }
        ChatIntent.FixToday -> {
            val plan = tryOrNull { fixer.suggestFix(current, target, context) }
                ?: MockFixTodayService.suggestSync(current, target, context)
            ChatResolution(
                assistantText = plan.rationale,
                card = ChatCardPayload.FixToday(plan),
                kind = ChatMessageKind.FIX_TODAY_CARD,
                mealToLog = null
            )
        }
        is ChatIntent.Recommend -> {
            // A protein figure in the message replaces only today's protein; for example, "cosa
            // mangio stasera, ho fatto 90g" keeps current calories, carbs and fat with protein set
            // to 90.
            val cur = intent.proteinSoFar?.let { MacroSummary(current.calories, it, current.carbs, current.fat) } ?: current
            val plan = tryOrNull { fixer.suggestFix(cur, target, context) }
                ?: MockFixTodayService.suggestSync(cur, target, context)
            ChatResolution(
                assistantText = "Per chiudere a target stasera, ti consiglio questa cena:",
                card = ChatCardPayload.FixToday(plan),
                kind = ChatMessageKind.FIX_TODAY_CARD,
                mealToLog = null
            )
        }
        is ChatIntent.PlanMeals -> {
            // High-protein requests lift the protein target to at least 170: a target of 150
            // becomes 170, while 190 stays 190. Meals per day and training days are fixed here.
            val req = MealPlanRequest(
                calorieTarget = target.calories,
                proteinTarget = if (intent.highProtein) maxOf(target.protein, 170.0) else target.protein,
                mealsPerDay = 4, days = intent.days,
                preferredFoods = context.preferredFoods, avoidedFoods = context.avoidedFoods,
                trainingDaysPerWeek = 5
            )
            val result = tryOrNull { planner.generatePlan(req) }
                ?: MockMealPlanningService.generateSync(req)
            val daily = result.dailyMacros
            // Item names come only from the first plan day; with no days the summary lists no
            // foods.
            val day0Items = result.days.firstOrNull()?.meals?.flatMap { m -> m.items.map { it.name } } ?: emptyList()
            // toSet keeps first-appearance order, so take(4) picks the first four distinct names,
            // and those four are then sorted alphabetically.
            val summary = PlanSummaryCard(
                intent.days, req.mealsPerDay,
                daily,
                day0Items.toSet().take(4).sorted(),
                result.grocery.allLines.size
            )
            ChatResolution(
                assistantText = "Pronto. Piano ${intent.days} giorni, ${if (intent.highProtein) "alta proteina, " else ""}${req.mealsPerDay} pasti al giorno. Apri Plan per i dettagli e la spesa.",
                card = ChatCardPayload.Plan(summary),
                kind = ChatMessageKind.PLAN_CARD,
                mealToLog = null, planResult = result, planDays = intent.days, planMealsPerDay = req.mealsPerDay
            )
        }
        ChatIntent.Question -> {
            // A null assistant makes the safe call yield null. A null or empty reply then falls
            // back to the local summary.
            val llmReply = tryOrNull { assistant?.answer(text, current, target) }
            val reply = if (!llmReply.isNullOrEmpty()) llmReply
                else answerQuestion(text, current, target)
            ChatResolution(reply, null, ChatMessageKind.TEXT, null)
        }
    }

    // Runs the block, rethrowing cancellation and turning any other failure into null.
    private inline fun <T> tryOrNull(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of silently taking a fallback path.
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * These are plain substring checks, so "sistema" anywhere in the message yields FixToday. This
     * runs before the planning and recommendation rules.
     */
    private fun isFixTodayIntent(t: String): Boolean = t.contains("fix today") || t.startsWith("fix") ||
        t.contains("sistema") || t.contains("recupera") || t.contains("sono indietro") || t.contains("rimetti")

    private fun plannerIntent(t: String): ChatIntent? {
        if (isFixTodayIntent(t)) return ChatIntent.FixToday
        // "giorn" matches both giorno and giorni, but only together with "prepara".
        if (t.contains("spesa") || t.contains("piano") || (t.contains("prepara") && t.contains("giorn")) ||
            t.contains("meal prep") || t.contains("pianifica")) {
            val days = extractDays(t)
            return ChatIntent.PlanMeals(days = days, highProtein = t.contains("protein") || t.contains("proteic"))
        }
        if (isRecommendation(t)) return ChatIntent.Recommend(extractProtein(t))
        return null
    }

    /**
     * quantityRegex matches amounts like "200g" or "150 ml". Otherwise the text must name a food
     * the mock parser knows.
     */
    private fun looksLikeFood(t: String): Boolean = quantityRegex.containsMatchIn(t) ||
        MockFoodParsingService.matchFood(t) != null

    /**
     * Prefix match only, so a phrase is caught only when it opens the message.
     */
    private fun isExplicitFoodLog(t: String): Boolean = listOf(
        "ho mangiato", "ho appena mangiato", "oggi ho mangiato", "ho preso",
        "ho bevuto", "mangiato", "per colazione", "per pranzo", "per cena",
        "a colazione", "a pranzo", "a cena"
    ).any { t.startsWith(it) }

    /**
     * Example: "pasta e tonno" is not a question, its first word is not a chat starter, it has 3
     * content words and no serving cue, and it contains " e ", so it counts as food.
     */
    private fun looksLikeLooseFoodEntry(t: String): Boolean {
        if (isQuestionLike(t) || isClearlyNonFoodChat(t)) return false
        val words = words(t)
        val contentWords = words.filterNot { it in contextWords }
        if (contentWords.isEmpty() || contentWords.size > 8) return false
        if (hasServingCue(words)) return true
        if (containsFoodListSeparator(t) && contentWords.size <= 12) return true
        if (contentWords.any { it in nonFoodTopicWords }) return false
        return contentWords.size <= 4
    }

    private fun isQuestionLike(t: String): Boolean =
        t.contains("?") || firstMeaningfulWord(t) in questionStarters

    private fun isClearlyNonFoodChat(t: String): Boolean =
        t.trim() in shortNonFoodMessages || (firstMeaningfulWord(t.trim())?.let { it in nonFoodStarters } ?: true)

    private fun hasServingCue(words: List<String>): Boolean = words.any {
        // Spelled-out numbers known to the parser, like "due", count as serving cues too.
        it in servingCueWords || MockFoodParsingService.numberWords[it] != null
    }

    private fun containsFoodListSeparator(t: String): Boolean =
        t.contains(",") || t.contains("+") || t.contains(" e ") || t.contains(" con ")

    private fun firstMeaningfulWord(t: String): String? =
        words(t).firstOrNull { it !in contextWords }

    /**
     * Splits on any run of non-letter, non-digit characters: "l'insalata" gives [l, insalata], and
     * "l" is then skipped as a context word.
     */
    private fun words(t: String): List<String> = nonAlphanumeric
        .split(t)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    private fun isRecommendation(t: String): Boolean = t.contains("cosa mangio") ||
        t.contains("cosa posso mangiare") || t.contains("cosa mi consigli") || t.contains("consiglia") ||
        t.contains("che cena") || (t.contains("cosa") && t.contains("stasera"))

    /**
     * Examples: "piano 10 giorni" gives 7 after clamping, "piano 0" gives 1, "piano settimana"
     * gives 7, "due giorni" gives 2, and "tre giorni" falls to the default 3.
     */
    private fun extractDays(t: String): Int {
        val n = numberRegex.find(t)?.value?.toIntOrNull()
        if (n != null) return n.coerceIn(1, 7)
        if (t.contains("settiman") || t.contains("sette")) return 7
        if (t.contains("due") && !t.contains("tre")) return 2
        return 3
    }

    private fun extractProtein(t: String): Double? {
        val m = proteinRegex.find(t)
        // Only the first match is used; for "ho fatto 120g" the digits before the g give 120.0.
        return m?.value?.takeWhile { it.isDigit() }?.toDoubleOrNull()
    }

    private fun buildMealReply(meal: AIParsedMeal): String {
        val m = meal.macros
        // toInt truncates, so 512.9 kcal is shown as 512.
        return "Segnato — ${meal.mealType.label.lowercase()}. Stima: ${m.calories.toInt()} kcal · ${m.protein.toInt()}g P · ${m.carbs.toInt()}g C · ${m.fat.toInt()}g G. Confidenza ${meal.confidence.label}."
    }

    private fun answerQuestion(text: String, current: MacroSummary, target: MacroSummary): String {
        // Remaining amounts are floored at zero, so being over target shows 0 left rather than a
        // negative number.
        val prot = kotlin.math.max(0.0, target.protein - current.protein)
        val cal = kotlin.math.max(0.0, target.calories - current.calories)
        return "Oggi sei a ${current.calories.toInt()}/${target.calories.toInt()} kcal e ${current.protein.toInt()}/${target.protein.toInt()}g proteine. Ti restano ${cal.toInt()} kcal e ${prot.toInt()}g di proteine. Scrivimi cosa hai mangiato, oppure \"fix today\" per una cena su misura."
    }

    /**
     * mealName here is a placeholder label, not the user's text.
     */
    private fun errorMeal() = AIParsedMeal(
        mealName = "Pasto", mealType = MealType.SNACK, items = emptyList(),
        confidence = Confidence.LOW, needsClarification = true, clarification = "Riprova con quantità e cibo.",
        imageSeed = 1
    )

    /**
     * Patterns and word tables are built once and shared by every router instance.
     */
    companion object {
        private val numberRegex = Regex("\\d+")
        private val proteinRegex = Regex("(\\d+)\\s?g")
        // Unlike proteinRegex, this requires a unit from the list, so a bare number does not look
        // like food.
        private val quantityRegex = Regex("\\d+\\s?(g|gr|grammi|ml|kg)")
        private val nonAlphanumeric = Regex("[^\\p{L}\\p{N}]+")
        // Filler and time words, ignored both when counting content words and when finding the
        // first meaningful word.
        private val contextWords = setOf(
            "oggi", "ieri", "domani", "ora", "adesso", "stamattina", "stasera", "circa",
            "tipo", "per", "a", "da", "di", "del", "della", "dello", "dei", "degli",
            "un", "una", "uno", "il", "la", "lo", "l"
        )
        // Compared against the first meaningful word, so "oggi cosa mangio" still reads as a
        // question.
        private val questionStarters = setOf(
            "cosa", "come", "quanto", "quanta", "quanti", "quante", "quando", "perche",
            "perché", "dove", "qual", "quale", "quali", "chi", "posso", "devo", "dovrei", "puoi", "sai"
        )
        // A first meaningful word from this set marks the message as chat rather than a loose food
        // entry.
        private val nonFoodStarters = setOf(
            "ciao", "hey", "ehi", "grazie", "ok", "okay", "perfetto", "bene", "aiuto",
            "help", "dimmi", "spiegami", "calcola", "fammi", "crea", "prepara", "consiglia",
            "consigliami", "voglio", "vorrei", "non", "sono", "sto", "mi", "ho", "hai", "questo", "questa"
        )
        private val shortNonFoodMessages = setOf(
            "ciao", "hey", "ehi", "grazie", "ok", "okay", "va bene", "perfetto"
        )
        // Such topics disqualify a loose entry only when it has no serving cue and no list
        // separator.
        private val nonFoodTopicWords = setOf(
            "allenamento", "workout", "palestra", "peso", "target", "obiettivo", "macro",
            "kcal", "calorie", "caloria", "carboidrati", "grassi", "passi", "errore",
            "bug", "funziona", "funzionano"
        )
        // Units, portion nouns and countable items; any of them in the message makes a loose entry
        // count as food.
        private val servingCueWords = setOf(
            "g", "gr", "grammo", "grammi", "ml", "kg", "chilo", "chili", "porzione",
            "porzioni", "piatto", "pugno", "manciata", "fetta", "fette", "pezzo", "pezzi",
            "cucchiaio", "cucchiai", "cucchiaino", "cucchiaini", "scoop", "misurino",
            "misurini", "bicchiere", "tazza", "ciotola", "vasetto", "barretta", "panino",
            "toast", "cornetto", "brioche"
        )
    }
}
