/*
 * Answers a user question by prefixing it with the day's calorie and protein progress. It then
 * forwards that text, together with fixed coaching instructions, to the client's chat call and
 * returns the reply unchanged.
 */
package app.fuel.services

import app.fuel.model.MacroSummary
import kotlin.math.max

/**
 * [AssistantService] basato su OpenAI.
 */
class OpenAIAssistant(
    private val client: OpenAIClient,
) : AssistantService {

    /**
     * Risponde alla domanda dell'utente, includendo lo stato della giornata
     * come contesto.
     */
    override suspend fun answer(message: String, current: MacroSummary, target: MacroSummary): String {
        // This value is clamped at zero, so going over the target reports nothing left. For
        // example, a target of 150 with a current value of 170 gives 0, not -20.
        val proteinRemaining = max(target.protein - current.protein, 0.0)
        val kcalRemaining = max(target.calories - current.calories, 0.0)

        // toInt truncates rather than rounds, so 1849.7 kcal appears as 1849.
        val userMessage = "Stato di oggi: ${current.calories.toInt()}/${target.calories.toInt()} kcal, " +
            "${current.protein.toInt()}/${target.protein.toInt()}g proteine. " +
            "Restano ${kcalRemaining.toInt()} kcal e ${proteinRemaining.toInt()}g proteine.\n" +
            "Domanda dell'utente: $message"

        return client.chat(
            "Sei Fuel, un coach nutrizionale diretto e pratico per un atleta serio in Italia. Rispondi in italiano, conciso (max 3 frasi), concreto e azionabile. Niente fronzoli, niente colpevolizzazioni, niente disclaimer. Privilegia proteine alte, cibi semplici, nomi italiani. Quando ha senso, suggerisci porzioni concrete in grammi.",
            userMessage,
            300,
        )
    }

}
