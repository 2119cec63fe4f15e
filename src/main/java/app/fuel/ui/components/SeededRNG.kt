/*
 * Produces a repeatable stream of pseudo-random 64-bit values from an Int seed.
 */
package app.fuel.ui.components

data class SeededRNG private constructor(var state: ULong) {
    // Scrambles the seed into the initial state
    constructor(seed: Int) : this(seed.toULong() * 2862933555777941757UL + 3037000493UL)

    // 64-bit linear congruential step
    fun next(): ULong {
        // ULong arithmetic wraps modulo 2^64.
        state = state * 6364136223846793005UL + 1442695040888963407UL
        return state
    }
}
