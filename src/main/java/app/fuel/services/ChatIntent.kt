package app.fuel.services

/** What the user's message is asking for. */
sealed class ChatIntent {
    /** Parse food and present a confirmable meal card. */
    object LogMeal : ChatIntent()
    /** Suggest foods to eat now, optionally toward a protein gap. */
    data class Recommend(val proteinSoFar: Double?) : ChatIntent()
    /** Trim the rest of today to fit the remaining target budget. */
    object FixToday : ChatIntent()
    /** Build a multi-day meal plan. */
    data class PlanMeals(val days: Int, val highProtein: Boolean) : ChatIntent()
    /** General nutrition question. */
    object Question : ChatIntent()
}
