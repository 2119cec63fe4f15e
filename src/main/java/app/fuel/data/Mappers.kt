/*
 * Converts between Room entity rows and domain models in both directions. Enum fields are stored
 * as raw strings and read back through each enum's fromRaw. String lists, chat card payloads and
 * plan results are stored as JSON text through fuelJson. Where JSON is read back, a decode failure
 * gives an empty list or null instead of an exception. Meals are split on the way in: the meal row
 * and its item rows are built separately, and MealWithItems joins them again on the way out.
 */
package app.fuel.data

import app.fuel.model.ChatCardPayload
import app.fuel.model.ChatMessageD
import app.fuel.model.ChatMessageKind
import app.fuel.model.ChatRole
import app.fuel.model.Confidence
import app.fuel.model.FoodItemD
import app.fuel.model.GroceryItem
import app.fuel.model.GrocerySection
import app.fuel.model.Meal
import app.fuel.model.MealPlanResult
import app.fuel.model.MealType
import app.fuel.model.UserProfile

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The one Json for stored payloads: encodeDefaults keeps defaulted ids (randomUUID) so they survive
 * a round trip, and ignoreUnknownKeys lets older code read newer rows. Sealed ChatCardPayload uses
 * the default "type" discriminator.
 */
val fuelJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

// -- String list JSON -------------------------------------------------------

private val stringListSerializer = ListSerializer(String.serializer())

/**
 * Writes the list as JSON array text, so ["oats", "eggs"] is stored as a single column value.
 */
private fun encodeStringList(list: List<String>): String =
    fuelJson.encodeToString(stringListSerializer, list)

/**
 * Malformed or non-array text gives an empty list, so a bad stored column loads as no foods
 * instead of failing the whole profile read.
 */
private fun decodeStringList(json: String): List<String> =
    runCatching { fuelJson.decodeFromString(stringListSerializer, json) }.getOrElse { emptyList() }

// -- Meals ------------------------------------------------------------------

fun FoodItemEntity.toDomain() = FoodItemD(
    id = id, name = name, quantity = quantity, unit = unit,
    calories = calories, protein = protein, carbs = carbs, fat = fat, matchedKey = matchedKey,
)

/**
 * The meal row and its item rows come from a Room relation; items keep the order in which they
 * were loaded, and meal type and confidence go back through fromRaw.
 */
fun MealWithItems.toDomain() = Meal(
    id = meal.id,
    name = meal.name,
    mealType = MealType.fromRaw(meal.mealTypeRaw),
    loggedAt = meal.loggedAt,
    confidence = Confidence.fromRaw(meal.confidenceRaw),
    imageSeed = meal.imageSeed,
    note = meal.note,
    isPlanned = meal.isPlanned,
    items = items.map { it.toDomain() },
)

/**
 * Only the meal row is built here; its items are stored as separate rows from toItemEntities, and
 * MealDao.insertMeal takes both.
 */
fun Meal.toEntity() = MealEntity(
    id = id, name = name, mealTypeRaw = mealType.raw, loggedAt = loggedAt,
    confidenceRaw = confidence.raw, imageSeed = imageSeed, note = note, isPlanned = isPlanned,
)

/**
 * The domain food item does not hold its parent's id, so the caller passes mealId to link the row
 * back to its meal.
 */
fun FoodItemD.toEntity(mealId: String) = FoodItemEntity(
    id = id, mealId = mealId, name = name, quantity = quantity, unit = unit,
    calories = calories, protein = protein, carbs = carbs, fat = fat, matchedKey = matchedKey,
)

/**
 * Every item gets this meal's id; a meal "m1" with two items gives two rows, both with mealId
 * "m1".
 */
fun Meal.toItemEntities(): List<FoodItemEntity> = items.map { it.toEntity(id) }

// -- Chat -------------------------------------------------------------------

fun ChatMessageEntity.toDomain() = ChatMessageD(
    id = id,
    role = ChatRole.fromRaw(roleRaw),
    kind = ChatMessageKind.fromRaw(kindRaw),
    text = text,
    createdAt = createdAt,
    payload = payloadJson?.let { runCatching { fuelJson.decodeFromString(ChatCardPayload.serializer(), it) }.getOrNull() },
    linkedMealId = linkedMealId,
)

fun ChatMessageD.toEntity() = ChatMessageEntity(
    id = id, roleRaw = role.raw, kindRaw = kind.raw, text = text, createdAt = createdAt,
    payloadJson = payload?.let { runCatching { fuelJson.encodeToString(ChatCardPayload.serializer(), it) }.getOrNull() },
    linkedMealId = linkedMealId,
)

// -- Profile ----------------------------------------------------------------

fun UserProfileEntity.toDomain() = UserProfile(
    name = name,
    calorieTarget = calorieTarget,
    proteinTarget = proteinTarget,
    carbTarget = carbTarget,
    fatTarget = fatTarget,
    mealsPerDay = mealsPerDay,
    groceryDaysPerWeek = groceryDaysPerWeek,
    trainingDaysPerWeek = trainingDaysPerWeek,
    weightKg = weightKg,
    preferredFoods = decodeStringList(preferredFoodsJson),
    avoidedFoods = decodeStringList(avoidedFoodsJson),
    createdAt = createdAt,
)

/**
 * The id is fixed at 0, so the profile table holds a single row and each save replaces the one
 * before it.
 */
fun UserProfile.toEntity() = UserProfileEntity(
    id = 0,
    name = name,
    calorieTarget = calorieTarget,
    proteinTarget = proteinTarget,
    carbTarget = carbTarget,
    fatTarget = fatTarget,
    mealsPerDay = mealsPerDay,
    groceryDaysPerWeek = groceryDaysPerWeek,
    trainingDaysPerWeek = trainingDaysPerWeek,
    weightKg = weightKg,
    preferredFoodsJson = encodeStringList(preferredFoods),
    avoidedFoodsJson = encodeStringList(avoidedFoods),
    createdAt = createdAt,
)

// -- Grocery ----------------------------------------------------------------

fun GroceryItemEntity.toDomain() = GroceryItem(
    id = id, name = name, quantity = quantity, unit = unit,
    section = GrocerySection.fromRaw(sectionRaw), isChecked = isChecked, sortIndex = sortIndex,
)

// -- Plans ------------------------------------------------------------------

fun StoredPlanEntity.result(): MealPlanResult? =
    resultJson?.let { runCatching { fuelJson.decodeFromString(MealPlanResult.serializer(), it) }.getOrNull() }

/**
 * Unlike result(), which returns null for a missing or undecodable resultJson, encoding here is
 * not wrapped, so any serialization error reaches the caller.
 */
fun MealPlanResult.toJson(): String = fuelJson.encodeToString(MealPlanResult.serializer(), this)
