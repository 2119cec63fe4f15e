/*
 * Enumerates grocery list sections, each with a raw key used by both serialization and fromRaw,
 * and an Italian display label.
 */
package app.fuel.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Settore della lista della spesa.
 * L'ordine di dichiarazione definisce l'ordine di visualizzazione.
 */
@Serializable
enum class GrocerySection(val raw: String, val label: String) {
    @SerialName("proteine") PROTEINE("proteine", "Proteine"),
    @SerialName("carboidrati") CARBOIDRATI("carboidrati", "Carboidrati"),
    @SerialName("verduraFrutta") VERDURA_FRUTTA("verduraFrutta", "Verdura e frutta"),
    @SerialName("latticini") LATTICINI("latticini", "Latticini"),
    @SerialName("extra") EXTRA("extra", "Extra");

    /**
     * Reordering the entries changes this value, since it is the declaration index.
     */
    val order: Int get() = ordinal

    companion object {
        /**
         * Exact, case-sensitive match; unknown keys such as "Proteine" fall back to EXTRA.
         */
        fun fromRaw(raw: String): GrocerySection =
            entries.firstOrNull { it.raw == raw } ?: EXTRA
    }
}
