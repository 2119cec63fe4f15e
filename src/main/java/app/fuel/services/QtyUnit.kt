package app.fuel.services

/** The measurement unit a [Qty] is expressed in. */
enum class QtyUnit { GRAMS, ML, TABLESPOON, TEASPOON, SLICE, SCOOP, PORTION, COUNT }
