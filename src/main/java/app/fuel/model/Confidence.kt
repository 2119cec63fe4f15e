/*
 * Confidence levels with a raw key, an Italian label and a fraction; lookup defaults to MEDIUM.
 */
package app.fuel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Confidence(val raw: String, val label: String, val fraction: Double) {
    /**
     * Each SerialName equals its raw value, so serialized and fromRaw forms agree.
     */
    @SerialName("low") LOW("low", "bassa", 0.30),
    @SerialName("medium") MEDIUM("medium", "media", 0.55),
    @SerialName("mediumHigh") MEDIUM_HIGH("mediumHigh", "medio-alta", 0.78),
    @SerialName("high") HIGH("high", "alta", 0.95);

    companion object {
        fun fromRaw(raw: String?): Confidence = entries.firstOrNull { it.raw == raw } ?: MEDIUM
    }
}
