/*
 * Builds one fixed-wording image prompt for a dish, inserting its name and a description so every
 * render asks for the same isolated bowl or plate on a transparent background.
 */
package app.fuel.services

/**
 * Shared prompt builder for the transparent-isolated dish renders.
 */
object DishImagePrompt {
    fun make(name: String, items: List<String>): String {
        // With no items the name doubles as the description, so make("Oats", emptyList()) yields
        // "…of Oats — Oats — in…"; otherwise items are joined with commas.
        val desc = if (items.isEmpty()) name else items.joinToString(", ")
        return (
            "A single appetizing serving of $name — $desc — in one simple white ceramic bowl or on one plain " +
            "white plate. The dish is the ONLY object, fully isolated on a transparent background, nothing " +
            "else in frame. No table, no surface, no placemat, no props, no cutlery, no hands, no people, " +
            "no text. Soft even studio lighting, a gentle soft contact shadow directly beneath the bowl, " +
            "slightly-above three-quarter angle, fresh, glossy, mouthwatering, photorealistic, high detail, " +
            "centered, premium high-protein meal-prep aesthetic."
        )
    }
}
