/*
 * Holds a fixed catalogue of three meal templates per MealType and two lookups over it. sequence
 * turns a requested meals-per-day count into an ordered list of slots. pool maps each slot to its
 * templates, so a caller walks the sequence and draws from pool for each slot. As an internal
 * top-level object, it is reachable from code in this module, and its read-only lists are built
 * once on first access.
 */
package app.fuel.services

import app.fuel.model.MealType

internal object Templates {
    /**
     * Each template pairs a name, its MealType, a preparation note and ingredient-key to amount
     * pairs; keys such as avena or olio_evo recur across templates, sometimes with different
     * amounts.
     */
    val breakfast: List<MealTemplate> = listOf(
        MealTemplate("Overnight oats proteici", MealType.BREAKFAST, "Avena + yogurt la sera prima, frutti di bosco al mattino.",
            listOf("avena" to 60.0, "yogurt_greco" to 150.0, "frutti_bosco" to 80.0, "burro_arachidi" to 15.0)),
        MealTemplate("Uova strapazzate e avena", MealType.BREAKFAST, "Uova in padella antiaderente, avena cotta nel latte.",
            listOf("uova" to 165.0, "avena" to 50.0, "banana" to 120.0)),
        MealTemplate("Greek bowl", MealType.BREAKFAST, "Yogurt, banana a fette, mandorle e un filo di miele.",
            listOf("yogurt_greco" to 200.0, "banana" to 120.0, "mandorle" to 20.0, "miele" to 15.0)),
    )

    val lunch: List<MealTemplate> = listOf(
        MealTemplate("Pollo, riso e zucchine", MealType.LUNCH, "Pollo alla piastra, riso lessato, zucchine saltate.",
            listOf("pollo" to 180.0, "riso" to 80.0, "zucchine" to 150.0, "olio_evo" to 10.0)),
        MealTemplate("Pasta al tonno", MealType.LUNCH, "Pasta con tonno, pomodorini e un filo d'olio.",
            listOf("pasta" to 90.0, "tonno" to 80.0, "pomodorini" to 120.0, "olio_evo" to 10.0)),
        MealTemplate("Manzo, patate e insalata", MealType.LUNCH, "Macinato in padella, patate al forno, insalata.",
            listOf("manzo" to 150.0, "patate" to 250.0, "insalata" to 80.0, "olio_evo" to 10.0)),
    )

    val dinner: List<MealTemplate> = listOf(
        MealTemplate("Salmone, patate e spinaci", MealType.DINNER, "Salmone al forno, patate, spinaci saltati.",
            listOf("salmone" to 150.0, "patate" to 200.0, "spinaci" to 150.0, "olio_evo" to 10.0)),
        MealTemplate("Pollo, patate e broccoli", MealType.DINNER, "Pollo alla piastra, patate e broccoli al vapore.",
            listOf("pollo" to 200.0, "patate" to 200.0, "broccoli" to 150.0, "olio_evo" to 10.0)),
        MealTemplate("Tacchino e riso", MealType.DINNER, "Fesa di tacchino, riso e zucchine.",
            listOf("tacchino" to 180.0, "riso" to 70.0, "zucchine" to 150.0, "olio_evo" to 10.0)),
    )

    val snack: List<MealTemplate> = listOf(
        MealTemplate("Shake proteico e banana", MealType.SNACK, "Whey shakerato con acqua, banana a parte.",
            listOf("whey" to 30.0, "banana" to 120.0)),
        MealTemplate("Fiocchi di latte e frutti di bosco", MealType.SNACK, "Fiocchi di latte con frutti di bosco.",
            listOf("fiocchi_latte" to 150.0, "frutti_bosco" to 80.0)),
        MealTemplate("Yogurt greco e mandorle", MealType.SNACK, "Yogurt greco con una manciata di mandorle.",
            listOf("yogurt_greco" to 170.0, "mandorle" to 25.0)),
    )

    /** Sequence of meal slots for a given day length. */
    fun sequence(forMealsPerDay: Int): List<MealType> = when {
        // Any count of two or less, including zero or negatives, falls back to lunch and dinner;
        // any count above four, e.g. 7, gets the five-slot day with two snacks, so the result
        // never exceeds five slots.
        forMealsPerDay <= 2 -> listOf(MealType.LUNCH, MealType.DINNER)
        forMealsPerDay == 3 -> listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER)
        // Four meals place the single snack between lunch and dinner rather than after breakfast.
        forMealsPerDay == 4 -> listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.SNACK, MealType.DINNER)
        else -> listOf(MealType.BREAKFAST, MealType.SNACK, MealType.LUNCH, MealType.SNACK, MealType.DINNER)
    }

    /**
     * The when is exhaustive over MealType, so a new enum value will not compile until it gets a
     * pool here; each template's own type field is not checked against the list it is returned
     * from.
     */
    fun pool(type: MealType): List<MealTemplate> = when (type) {
        MealType.BREAKFAST -> breakfast
        MealType.LUNCH -> lunch
        MealType.DINNER -> dinner
        MealType.SNACK -> snack
    }
}
