package app.fuel.services

import app.fuel.model.AIParsedMeal
import app.fuel.model.Confidence
import app.fuel.model.MacroSummary
import app.fuel.model.MealType
import app.fuel.model.ParsedFoodItem

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.delay

/**
 * Halves round away from zero: 2.5 becomes 3, -2.5 becomes -3.
 */
internal fun roundedAwayFromZero(x: Double): Double =
    if (x >= 0.0) floor(x + 0.5) else ceil(x - 0.5)

/**
 * Uses Locale.ROOT so the result does not depend on the device locale.
 */
val String.capitalizedFirst: String
    get() = if (isEmpty()) this else substring(0, 1).uppercase(Locale.ROOT) + substring(1)

val String.lowercasedFirst: String
    get() = if (isEmpty()) this else substring(0, 1).lowercase(Locale.ROOT) + substring(1)

/**
 * Offline heuristic food parser backed by a fixed nutrition database.
 *
 * Pipeline:
 *   1. normalize   : lowercase, unify apostrophes, collapse double spaces, strip intro phrases ("ho mangiato", "ho preso")
 *   2. meal type   : scan temporal hints (pranzo/cena/colazione/spuntino) else infer from clock
 *   3. tokenize    : split on conjunctions (e, con, +, insieme) and lists (,) into segments
 *   4. per segment :
 *        a. read an optional quantity (number + unit word, or counted noun like "due mele")
 *        b. resolve the food noun to a NutritionDatabase entry via alias matching
 *        c. compute grams/units and macros
 *        d. unrecognized but workable nouns get a heuristic estimate
 *   5. confidence  : averaged from per-item match quality
 *   6. meal title  : composed from the extracted item names
 *
 * parseSync does the work synchronously; the suspending entry point adds a small artificial delay.
 */
class MockFoodParsingService : FoodParsingService {

    override suspend fun parse(text: String, context: ParseContext): AIParsedMeal {
        delay(450) // artificial delay before parsing
        return parseSync(text, context)
    }

    companion object {
        /** Leading conversational phrases we drop before tokenizing. */
        private val introPhrases = listOf(
            "ho mangiato", "ho appena mangiato", "oggi ho mangiato", "ho preso", "ho bevuto",
            "stamattina ho mangiato", "a colazione ho mangiato", "a pranzo ho mangiato",
            "a cena ho mangiato", "mangiato", "per colazione", "per pranzo", "per cena",
            "ho fatto", "spuntino con", "colazione con", "pranzo con", "cena con",
        )

        /** Number-words -> numeric value. */
        val numberWords = mapOf(
            "mezzo" to 0.5, "mezza" to 0.5, "meta" to 0.5, "metà" to 0.5,
            "un" to 1.0, "uno" to 1.0, "una" to 1.0, "un'" to 1.0,
            "due" to 2.0, "tre" to 3.0, "quattro" to 4.0,
            "cinque" to 5.0, "sei" to 6.0, "sette" to 7.0,
            "otto" to 8.0, "nove" to 9.0, "dieci" to 10.0,
            "paio" to 2.0, "qualche" to 3.0,
        )

        /** Words that are NOT food nouns when they appear bare (used by heuristic guard). */
        private val stopwords = setOf(
            "di", "e", "con", "un", "una", "il", "la", "lo", "del", "della", "dei", "po", "po'",
            "circa", "tipo", "ma", "anche", "solo",
        )

        /** Words that refer to a meal or a plan rather than to a food. */
        private val referenceWords = listOf(
            "previst", "pranzo", "cena", "colazione", "pasto", "solito", "stesso", "piano",
        )

        // ---------- Synchronous parse ----------

        fun parseSync(text: String, context: ParseContext): AIParsedMeal {
            val input = normalize(text)

            // 1) strip intro phrase for the food part, but keep full text for intent detection
            val mealType = detectMealType(input, context.nowHour)
            // Meal type is read from the full text first, because stripping "a pranzo ho mangiato"
            // would remove the only meal hint.
            val foodPart = stripIntro(input)

            // 2) split into conjunction-aware segments
            val segments = splitSegments(foodPart)

            val items = mutableListOf<ParsedFoodItem>()
            for (seg in segments) {
                // Segments that parse to null (stopwords, meal references, very short text) are
                // skipped without a warning.
                items += parseSegment(seg) ?: continue
            }

            // When nothing is recognized the seed comes from the raw text; otherwise it comes from
            // the title and item names, so matching meals get the same seed.
            if (items.isEmpty()) {
                return AIParsedMeal(
                    mealName = "Pasto da chiarire",
                    mealType = mealType,
                    items = emptyList(),
                    confidence = Confidence.LOW,
                    needsClarification = true,
                    clarification = "Non ho capito bene. Prova con quantità e cibo, es. \"200g pollo e 80g riso\".",
                    imageSeed = seed(text),
                )
            }

            val confidence = overallConfidence(items)
            val title = mealName(items)
            return AIParsedMeal(
                mealName = title,
                mealType = mealType,
                items = items,
                confidence = confidence,
                needsClarification = confidence == Confidence.LOW,
                clarification = if (confidence == Confidence.LOW) {
                    "Stima approssimativa — tocca per correggere le quantità."
                } else null,
                imageSeed = seed(title + items.joinToString("") { it.name }),
            )
        }

        // ---------- Step helpers ----------

        fun normalize(text: String): String =
            text.lowercase()
                .replace("\u2019", "'")
                .replace("  ", " ")
                .trim()

        fun stripIntro(s: String): String {
            var out = s
            for (p in introPhrases) {
                // Only the first listed phrase that matches is removed; "ho mangiato" comes before
                // "ho appena mangiato", so the longer phrase is never tried on its own text.
                if (out.startsWith(p)) { out = out.substring(p.length); break }
            }
            return out.trim()
        }

        fun detectMealType(s: String, fallbackHour: Int): MealType {
            // Checks run in a fixed order and the first match wins, so text that mentions both
            // "colazione" and "cena" is breakfast; "sera" also matches inside longer words.
            if (s.contains("colazione") || s.contains("stamattina") || s.contains("mattina")) return MealType.BREAKFAST
            if (s.contains("pranzo") || s.contains("mezzogiorno")) return MealType.LUNCH
            if (s.contains("cena") || s.contains("stasera") || s.contains("sera")) return MealType.DINNER
            if (s.contains("spuntino") || s.contains("merenda") || s.contains("snack") || s.contains("shake")) return MealType.SNACK
            if (s.contains("workout")) return MealType.SNACK
            return MealType.infer(fallbackHour)
        }

        fun splitSegments(s: String): List<String> {
            var t = s
            // Punctuation / conjunction tokens that separate distinct food clauses.
            for (sep in listOf(",", ";", " più ", " + ", "+", " e con ", " insieme a ", " con ", " e ")) {
                t = t.replace(sep, "\u0001")
            }
            return t.split("\u0001").map { it.trim() }.filter { it.isNotEmpty() }
        }

        /**
         * Pull the first quantity out of a segment. Returns (quantity, restOfSegment).
         * Recognizes:  "200g", "200 g", "2 mele", "due mele", "una fetta", "mezza banana".
         */
        private fun extractQuantity(seg: String): Pair<Qty?, String> {
            val tokens = seg.split(" ").filter { it.isNotEmpty() }
            var qty: Qty? = null
            val consumed = mutableSetOf<Int>()
            for (i in tokens.indices) {
                val t = tokens[i]
                // digit unit joined: "200g", "80gr", "0.5l"
                val joined = matchNumberUnit(t)
                // Only the first quantity in a segment is taken; later numbers stay in the food
                // text.
                if (joined != null) { qty = joined; consumed.add(i); break }
                // bare number: "200", "2.5", "2,5"
                val num = t.replace(",", ".").toDoubleOrNull()
                if (num != null) {
                    val unit = if (i + 1 < tokens.size) unitFromWord(tokens[i + 1]) else null
                    qty = if (unit != null) {
                        consumed.add(i); consumed.add(i + 1); Qty(num, unit)
                    } else {
                        consumed.add(i); Qty(num, QtyUnit.COUNT)
                    }
                    break
                }
                // number word: "due mele", "una fetta", "mezza banana"
                val wordNum = numberWords[t]
                if (wordNum != null) {
                    // Only halves set the fraction flag; "paio" and "qualche" give plain counts of
                    // 2 and 3.
                    val isFraction = t in listOf("mezzo", "mezza", "meta", "metà")
                    val unit = if (i + 1 < tokens.size) unitFromWord(tokens[i + 1]) else null
                    qty = if (unit != null) {
                        consumed.add(i); consumed.add(i + 1); Qty(wordNum, unit, isFraction)
                    } else {
                        consumed.add(i); Qty(wordNum, QtyUnit.COUNT, isFraction)
                    }
                    break
                }
            }
            // Consumed tokens are dropped by position, so "200 g pollo" leaves "pollo".
            val rest = tokens.withIndex().filter { it.index !in consumed }.joinToString(" ") { it.value }.trim()
            return qty to rest
        }

        private fun matchNumberUnit(w: String): Qty? {
            // "200g", "200gr", "200kg", "0.5l"
            val numStr = w.takeWhile { it.isDigit() || it == '.' || it == ',' }
            if (numStr.isEmpty()) return null
            val num = numStr.replace(",", ".").toDoubleOrNull() ?: return null
            val unit = w.substring(numStr.length)
            if (unit.isEmpty()) return null
            return Qty(num, unitFromWord(unit) ?: return null)
        }

        private fun unitFromWord(w: String): QtyUnit? = when (w) {
            "g", "gr", "grammi", "grammo" -> QtyUnit.GRAMS
            "ml", "millilitri", "millilitro" -> QtyUnit.ML
            "l", "litri", "litro" -> QtyUnit.ML
            "gx", "chili", "chilo", "kg", "kilogrammo" -> QtyUnit.GRAMS
            "fetta", "fette" -> QtyUnit.SLICE
            "cucchiaio", "cucchiai" -> QtyUnit.TABLESPOON
            "cucchiaini", "cucchiaino" -> QtyUnit.TEASPOON
            "scoop", "scoops", "misurini", "misurino" -> QtyUnit.SCOOP
            "porzione", "porzioni" -> QtyUnit.PORTION
            "pugno" -> QtyUnit.PORTION
            "manciata" -> QtyUnit.PORTION
            "piatto" -> QtyUnit.PORTION
            else -> null
        }

        /**
         * Resolve the segment to a FoodDefinition and compute its macros.
         * When the food is unknown, falls back to a heuristic estimate, which may be null.
         */
        fun parseSegment(seg: String): ParsedFoodItem? {
            val (qty, rest) = extractQuantity(seg)
            // If the quantity took every token, the whole segment is used as the name, so "due" is
            // still searched as a food.
            val name = rest.ifEmpty { seg }
            val food = matchFood(name) ?: return estimateUnknown(name, qty)

            // "kg"/"chilo" and litre words scale the stated amount by 1000
            var amount = qty?.amount ?: 0.0
            // Scaling checks the whole segment, not the unit, so any segment containing "kg",
            // "chil" or "litr" multiplies the amount by 1000; "2 kg pollo" becomes 2000 g.
            if (seg.contains("kg") || seg.contains("chil")) amount *= 1000
            // Litres map to QtyUnit.ML, so "0.5l" would only be scaled here if the text also
            // matches " l", "litr" or ends in " l"; a joined "0.5l" matches none of these and
            // stays 0.5 ml.
            if (seg.contains(" l ") || seg.endsWith(" l") || seg.contains("litr")) amount *= 1000

            val (grams, displayQty, displayUnit) = when (qty?.unit) {
                null -> {
                    // no quantity -> default serving of the food
                    Triple(food.grams(food.defaultQuantity), food.defaultQuantity, food.unit)
                }
                QtyUnit.GRAMS -> Triple(amount, amount, "g")
                QtyUnit.ML -> Triple(amount, amount, "ml")
                // One teaspoon is 5 g whatever the food; the other spoon, slice and scoop units
                // use the food's gramsPerUnit, falling back to 12, 40 or 30 g.
                QtyUnit.TEASPOON -> Triple(5 * amount, amount, "cucchiaino")
                QtyUnit.TABLESPOON -> Triple((food.gramsPerUnit ?: 12.0) * amount, amount, "cucchiaio")
                QtyUnit.SLICE -> Triple((food.gramsPerUnit ?: 40.0) * amount, amount, "fetta")
                QtyUnit.SCOOP -> Triple((food.gramsPerUnit ?: 30.0) * amount, amount, "scoop")
                QtyUnit.PORTION -> Triple(food.grams(food.defaultQuantity) * amount, amount, "porzione")
                QtyUnit.COUNT -> {
                    val gramsPerUnit = food.gramsPerUnit
                    if (gramsPerUnit != null) {
                        Triple(gramsPerUnit * amount, amount, food.unit)
                    } else {
                        // Foods without a per-unit weight count in grams, e.g. 2 × defaultQuantity
                        // 100 gives 200 g.
                        val countGrams = amount * food.defaultQuantity
                        Triple(countGrams, countGrams, "g")
                    }
                }
            }
            // With a factor of 1.0 the half modifier never changes grams; a fraction already lives
            // in amount (mezza = 0.5), so "mezza banana" is 0.5 times gramsPerUnit.
            val finalGrams = if (qty?.halfModifier == true && qty.unit == QtyUnit.COUNT) grams * 1.0 else grams
            // Macros are stored per 100 g, so 150 g gives a factor of 1.5.
            val factor = finalGrams / 100.0
            val m = food.macrosPer100 * factor
            return ParsedFoodItem(
                name = food.displayName,
                quantity = round1(displayQty),
                unit = displayUnit,
                calories = round1(m.calories),
                protein = round1(m.protein),
                carbs = round1(m.carbs),
                fat = round1(m.fat),
                matchedKey = food.key,
            )
        }

        /** Returns the food of the first alias found in the text. */
        fun matchFood(text: String): FoodDefinition? {
            val padded = " $text "
            for ((alias, food) in NutritionDatabase.aliasIndex) {
                // The alias index is walked in its own order and the first hit wins; the substring
                // test also matches an alias inside a longer word, so the index order decides
                // ties.
                if (padded.contains(" $alias ") || text == alias || text.contains(alias)) return food
            }
            return null
        }

        /**
         * When no DB match: if segment names something workable, build a generic
         * balanced-meal estimate without a matched key. If it is only a stopword,
         * a meal/plan reference or too short, return null so the segment is dropped.
         */
        private fun estimateUnknown(foodText: String, qty: Qty?): ParsedFoodItem? {
            // This removes "di " wherever it appears, including inside a word ending in "di"
            // followed by a space.
            val clean = foodText.replace("di ", "").trim()
            if (clean.length < 3 || isStopword(clean) || isReferencePhrase(clean)) return null
            val base = MacroSummary(calories = 150.0, protein = 8.0, carbs = 16.0, fat = 6.0) // per 100 g
            val (grams, qDisplay, uDisplay) = if (qty != null && (qty.unit == QtyUnit.GRAMS || qty.unit == QtyUnit.ML)) {
                Triple(qty.amount, qty.amount, "g")
            } else if (qty != null && qty.unit == QtyUnit.COUNT) {
                // Each counted unknown item counts as 100 g, e.g. "2 tramezzini" gives 200 g and
                // about 300 kcal.
                Triple(qty.amount * 100, qty.amount, "porzione")
            } else {
                // With no usable quantity, an unknown food defaults to 120 g, about 180 kcal.
                Triple(120.0, 120.0, "g")
            }
            val factor = grams / 100.0
            val m = base * factor
            return ParsedFoodItem(
                name = clean.capitalizedFirst,
                quantity = round1(qDisplay),
                unit = uDisplay,
                calories = round1(m.calories),
                protein = round1(m.protein),
                carbs = round1(m.carbs),
                fat = round1(m.fat),
                matchedKey = null,
            )
        }

        private fun isStopword(s: String) = s in stopwords
        private fun isReferencePhrase(s: String) = referenceWords.any { s.contains(it) }

        // ---------- Confidence & naming ----------

        fun overallConfidence(items: List<ParsedFoodItem>): Confidence {
            if (items.isEmpty()) return Confidence.LOW
            val scores = items.map { i ->
                when {
                    // Unmatched items score 0.30, so a meal made only of estimates averages below
                    // 0.45 and is rated LOW.
                    i.matchedKey == null -> 0.30
                    i.unit == "g" || i.unit == "ml" || i.unit == "unità" -> 0.92
                    i.unit == "porzione" -> 0.60
                    else -> 0.80
                }
            }
            // Example: one gram-measured match (0.92) plus one estimate (0.30) averages 0.61,
            // which is MEDIUM.
            val avg = scores.sum() / scores.size
            return when {
                avg < 0.45 -> Confidence.LOW
                avg < 0.68 -> Confidence.MEDIUM
                avg < 0.86 -> Confidence.MEDIUM_HIGH
                else -> Confidence.HIGH
            }
        }

        fun mealName(items: List<ParsedFoodItem>): String {
            val names = items.map { it.name.stripBrand() }
            return when (names.size) {
                0 -> "Pasto"
                1 -> names[0].capitalizedFirst
                2 -> names[0].capitalizedFirst + " e " + names[1].lowercasedFirst
                3 -> names[0].capitalizedFirst + ", " + names[1].lowercasedFirst +
                        " e " + names[2].lowercasedFirst
                else -> names[0].capitalizedFirst + ", " + names[1].lowercasedFirst + " e altro"
            }
        }

        private fun String.stripBrand(): String = replace(" 0%", "")

        /**
         * Rounds to one decimal with halves going away from zero: 2.45 gives 2.5 and -2.45 gives
         * -2.5.
         */
        fun round1(x: Double): Double = roundedAwayFromZero(x * 10) / 10.0

        /** Deterministic seed in 0..999999 from a string (64-bit FNV-1a). */
        fun seed(forText: String): Int {
            // FNV-1a 64-bit: start from the offset basis, then for each UTF-8 byte xor it in and
            // multiply by the FNV prime, wrapping on overflow; toULong keeps the remainder
            // non-negative so the result stays in 0..999999.
            var h = 0xcbf29ce484222325uL.toLong()
            for (b in forText.toByteArray()) {
                h = h xor (b.toLong() and 0xff)
                h *= 0x100000001b3L
            }
            return (h.toULong().rem(1_000_000uL)).toInt()
        }
    }
}
