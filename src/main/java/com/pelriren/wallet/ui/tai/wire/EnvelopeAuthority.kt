package com.pelriren.wallet.ui.tai.wire

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The envelope clamp's authority inputs: generation, granted amount and
 * the hardware-spent amount, all in msat.
 *
 *  - a push is joined on `gen`: a higher generation replaces, anything
 *    else is ignored (see [applied]);
 *  - enforcement uses only [remainingMsat].
 */
data class EnvelopeAuthority(val gen: Long, val grantedMsat: Long, val spentHwMsat: Long) {
    /** Remaining authorized amount, never negative. */
    val remainingMsat: Long
        get() = if (grantedMsat > spentHwMsat) grantedMsat - spentHwMsat else 0L

    /**
     * Apply a pushed restatement: max-advance by generation. A push with
     * an equal or lower generation leaves the current state in place.
     */
    fun applied(push: EnvelopeAuthority): EnvelopeAuthority = if (push.gen > gen) push else this

    /**
     * The closed-key fields of a state push body, as a JSON object string.
     */
    fun pushFields(): String = buildJsonObject {
        // These keys are the same constants parsePushFields requires, so a push with gen >= 1
        // parses back to an equal value. NEVER_PUSHED does not, because gen 0 is refused.
        put(K_GEN, gen)
        put(K_GRANTED, grantedMsat)
        put(K_SPENT, spentHwMsat)
    }.toString()

    companion object {
        /** Never-pushed boot value: remaining 0, gen 0; a real envelope (gen >= 1) always supersedes. */
        val NEVER_PUSHED = EnvelopeAuthority(gen = 0L, grantedMsat = 0L, spentHwMsat = 0L)

        /** Strict inbound parse: exactly the three wire keys, each a
         *  non-negative whole number; gen must be >= 1. Null = malformed. */
        fun parsePushFields(raw: String): EnvelopeAuthority? {
            val obj = jsonObjectOrNull(raw) ?: return null
            // The key set must match exactly. A missing or extra key rejects the whole push
            // instead of being ignored.
            if (obj.keys != KEYS) return null
            val gen = SessionWire.wholeNonNegative(obj[K_GEN]) ?: return null
            if (gen == 0L) return null // 0 is reserved for the never-pushed boot value
            val granted = SessionWire.wholeNonNegative(obj[K_GRANTED]) ?: return null
            // Spent may exceed granted. remainingMsat then clamps to zero: granted 500 and spent
            // 700 give 0, not -200.
            val spent = SessionWire.wholeNonNegative(obj[K_SPENT]) ?: return null
            return EnvelopeAuthority(gen, granted, spent)
        }

        private const val K_GEN = "envelope_gen"
        private const val K_GRANTED = "envelope_granted_msat"
        private const val K_SPENT = "envelope_spent_hw_msat"

        private val KEYS = setOf(K_GEN, K_GRANTED, K_SPENT)
    }
}
