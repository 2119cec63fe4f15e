package app.fuel.model

/** Le macro tracciate.  */
enum class Macro { CALORIES, PROTEIN, CARBS, FAT }
