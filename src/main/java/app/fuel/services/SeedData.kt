/*
 * Writes demo content into an empty database exactly once, using a stored profile as the marker
 * that seeding already ran. The profile goes in first; its targets and food lists then drive an
 * optional mock meal plan. Four meals are built by seedMeal, which looks up each component key in
 * NutritionDatabase, scales per-100 macros to grams, picks a display unit and rounds values before
 * inserting the meal with its foods. When hasOpenAI is true, the plan and grocery steps are
 * skipped.
 */
package app.fuel.services

import app.fuel.data.ChatDao
import app.fuel.data.ChatMessageEntity
import app.fuel.data.FoodItemEntity
import app.fuel.data.FuelDatabase
import app.fuel.data.GroceryItemEntity
import app.fuel.data.MealDao
import app.fuel.data.MealEntity
import app.fuel.data.StoredPlanEntity
import app.fuel.data.toEntity
import app.fuel.data.toJson
import app.fuel.model.ChatMessageKind
import app.fuel.model.ChatRole
import app.fuel.model.Confidence
import app.fuel.model.MacroSummary
import app.fuel.model.MealPlanRequest
import app.fuel.model.MealType
import app.fuel.model.UserProfile
import app.fuel.model.randomUUID
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Seeds demo data on first launch: a day of meals, a welcome note in the chat,
 * and a 3-day plan + grocery list in mock mode.
 */
object SeedData {

    suspend fun seedIfNeeded(db: FuelDatabase, hasOpenAI: Boolean) {
        // Profile first — its presence marks the DB as seeded.
        if (db.profileDao().get() != null) return
        // Arguments are positional in UserProfile's constructor order. The request below reads
        // calorieTarget, proteinTarget, mealsPerDay, preferredFoods, avoidedFoods and
        // trainingDaysPerWeek back from this object.
        val profile = UserProfile(
            "Atleta", 2600.0, 170.0, 270.0, 75.0, 4, 2, 5, 80.0,
            listOf("pollo", "yogurt greco", "riso", "uova"),
            emptyList(),
        )
        // After this write, any later call returns at the check above, even if a later step here
        // did not complete.
        db.profileDao().upsert(profile.toEntity())

        // A handful of logged meals across the day.
        val mealDao = db.mealDao()
        // Each pair is a NutritionDatabase key and an amount that def.grams converts. Keys with no
        // definition are dropped without error.
        seedMeal(
            mealDao, "Greek bowl proteico", MealType.BREAKFAST, 8, 15, Confidence.HIGH,
            listOf("yogurt_greco" to 250.0, "banana" to 1.0, "mandorle" to 20.0, "avena" to 40.0)
        )
        seedMeal(
            mealDao, "Pollo, riso e zucchine", MealType.LUNCH, 13, 10, Confidence.HIGH,
            listOf("pollo" to 180.0, "riso" to 80.0, "zucchine" to 150.0, "olio_evo" to 1.0)
        )
        seedMeal(
            mealDao, "Pane e burro d'arachidi", MealType.SNACK, 11, 0, Confidence.MEDIUM_HIGH,
            listOf("pane" to 2.0, "burro_arachidi" to 20.0)
        )
        seedMeal(
            mealDao, "Shake e fiocchi di latte", MealType.SNACK, 16, 30, Confidence.HIGH,
            listOf("whey" to 1.0, "fiocchi_latte" to 150.0, "frutti_bosco" to 80.0)
        )

        // Welcome note in the chat.
        seedWelcome(db.chatDao())

        // Initial plan and grocery list, mock mode only.
        if (hasOpenAI) return
        // days = 3 must agree with the days stored on the plan entity below.
        val request = MealPlanRequest(
            calorieTarget = profile.calorieTarget,
            proteinTarget = profile.proteinTarget,
            mealsPerDay = profile.mealsPerDay,
            days = 3,
            preferredFoods = profile.preferredFoods,
            avoidedFoods = profile.avoidedFoods,
            trainingDaysPerWeek = profile.trainingDaysPerWeek
        )
        val result = MockMealPlanningService.generateSync(request)
        val plan = StoredPlanEntity(
            id = randomUUID(), createdAt = System.currentTimeMillis(), days = 3,
            mealsPerDay = profile.mealsPerDay, resultJson = result.toJson()
        )
        db.planDao().replaceWith(plan)

        // Sort order runs across all sections.
        val grocery = result.grocery.groups.flatMap { it.lines }.mapIndexed { order, l ->
            GroceryItemEntity(
                id = randomUUID(), name = l.name, quantity = l.quantity, unit = l.unit,
                sectionRaw = l.section.raw, isChecked = false, sortIndex = order,
                createdAt = System.currentTimeMillis()
            )
        }
        // sortIndex comes from the flattened list, so groups of 3 and 2 lines get 0 through 4 in
        // group order rather than restarting at 0.
        db.groceryDao().replaceAll(grocery)
    }

    /**
     * The timestamp is backdated one hour, 3,600,000 ms, so this message sorts before messages
     * created at launch.
     */
    suspend fun seedWelcome(chatDao: ChatDao) {
        chatDao.insert(
            ChatMessageEntity(
                id = randomUUID(), roleRaw = ChatRole.ASSISTANT.raw, kindRaw = ChatMessageKind.TEXT.raw,
                text = "Ciao 👋 Sono Fuel. Dimmi cosa mangi e tengo il conto di calorie e proteine. Prova: “ho mangiato 250g yogurt greco, una banana e 20g burro d'arachidi” — oppure “fix today”.",
                createdAt = System.currentTimeMillis() - 3_600_000L, payloadJson = null, linkedMealId = null
            )
        )
    }

    private suspend fun seedMeal(
        mealDao: MealDao,
        name: String,
        type: MealType,
        hour: Int,
        minute: Int,
        confidence: Confidence,
        components: List<Pair<String, Double>>
    ) {
        val timestamp = todayAt(hour, minute)
        val mealId = randomUUID()
        // With mapNotNull, a meal whose keys all miss is still inserted, with an empty food list.
        val foods = components.mapNotNull { (key, amount) ->
            val def = NutritionDatabase.definition(key) ?: return@mapNotNull null
            val grams = def.grams(amount)
            // Macros scale linearly: 250 g gives a factor of 2.5 on the per-100 values.
            val m: MacroSummary = def.macrosPer100 * (grams / 100.0)
            // Foods without gramsPerUnit are shown in grams. Foods with it keep the caller's
            // amount only when their unit is one of the four listed; otherwise they show converted
            // grams.
            val (qty, unit) = when {
                def.gramsPerUnit == null -> grams to "g"
                def.unit == "unità" || def.unit == "scoop" || def.unit == "cucchiaio" || def.unit == "fetta" ->
                    amount to def.unit
                else -> grams to "g"
            }
            // Calories and macros are computed from unrounded grams, and then each value is
            // rounded on its own.
            FoodItemEntity(
                id = randomUUID(), mealId = mealId, name = def.displayName, quantity = round1(qty), unit = unit,
                calories = round1(m.calories), protein = round1(m.protein), carbs = round1(m.carbs), fat = round1(m.fat),
                matchedKey = key
            )
        }
        // The meal and its foods share mealId and are inserted in one call. imageSeed is derived
        // from the meal name.
        mealDao.insertMeal(
            MealEntity(
                id = mealId, name = name, mealTypeRaw = type.raw, loggedAt = timestamp,
                confidenceRaw = confidence.raw, imageSeed = MockFoodParsingService.seed(name), note = "", isPlanned = false
            ),
            foods
        )
    }

    /**
     * Only the time-of-day fields are overwritten, so the date stays the current local day. For
     * example, 13:10 gives today at 13:10:00.000 in the default time zone.
     */
    private fun todayAt(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    // Rounds to one decimal, halves away from zero.
    private fun round1(x: Double): Double {
        val scaled = x * 10
        // Example: 12.345 becomes 123.45, then floor(123.95) gives 123, so the result is 12.3.
        // Example: -0.25 becomes -2.5, then ceil(-3.0) gives -3, so the result is -0.3.
        return (if (scaled >= 0.0) floor(scaled + 0.5) else ceil(scaled - 0.5)) / 10
    }
}
