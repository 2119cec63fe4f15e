package app.fuel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Type-safe chat card payloads.
 *
 * Sealed class hierarchy: each card type has a distinct shape.
 */
@Serializable
sealed class ChatCardPayload {
    /**
     * The SerialName string is the discriminator stored in serialized payloads, so renaming it
     * breaks decoding of existing data.
     */
    @Serializable
    @SerialName("plan")
    data class Plan(val card: PlanSummaryCard) : ChatCardPayload()

    @Serializable
    @SerialName("meal")
    data class MealCard(val meal: AIParsedMeal) : ChatCardPayload()

    /**
     * Discriminator values must stay unique across subclasses; a duplicate fails when the
     * serializer is built.
     */
    @Serializable
    @SerialName("fixToday")
    data class FixToday(val plan: FixTodayPlan) : ChatCardPayload()
}
