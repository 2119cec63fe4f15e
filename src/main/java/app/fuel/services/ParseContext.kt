package app.fuel.services

/**
 * Contesto del parsing: l'ora corrente e le preferenze alimentari
 * dell'utente.
 */
data class ParseContext(
  /** Ora corrente. */
  val nowHour: Int = 12,
  /** Alimenti preferiti dall'utente. */
  val preferredFoods: List<String> = emptyList(),
  /** Alimenti evitati dall'utente. */
  val avoidedFoods: List<String> = emptyList(),
)
