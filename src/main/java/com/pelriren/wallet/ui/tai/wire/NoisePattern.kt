package com.pelriren.wallet.ui.tai.wire

/**
 * Noise Protocol patterns, built as data and interpreted by the state machine.
 * Adding one is a table entry, and the `psk*` modifiers compose onto any
 * pattern by inserting a PSK token.
 */
data class NoisePattern(
    val name: String,
    val preInitiator: List<NoiseToken>,
    val preResponder: List<NoiseToken>,
    val messages: List<List<NoiseToken>>,
) {
    /**
     * True under any `psk*` modifier, because [withPsks] is the only thing here that adds PSK
     * tokens.
     */
    val usesPsk: Boolean get() = messages.any { NoiseToken.PSK in it }

    /** How many PSKs the pattern needs (falls out of its modifiers). */
    val pskCount: Int get() = messages.sumOf { m -> m.count { it == NoiseToken.PSK } }

    /** Whether this side may have to use its static public key (DH, encrypt, or
     * premessage) — so the caller knows to ask its key source. */
    fun needsStatic(initiator: Boolean): Boolean {
        val pre = if (initiator) preInitiator else preResponder
        if (NoiseToken.S in pre) return true
        // Messages alternate, so even indexes are the initiator's; an S token there means this
        // side sends its static.
        messages.forEachIndexed { index, m ->
            if (((index % 2) == 0) == initiator && NoiseToken.S in m) return true
        }
        // DH tokens name the initiator's key first and the responder's second, so SS needs both
        // statics, SE the initiator's and ES the responder's.
        if (messages.any { NoiseToken.SS in it }) return true
        if (initiator && messages.any { NoiseToken.SE in it }) return true
        if (!initiator && messages.any { NoiseToken.ES in it }) return true
        return false
    }

    /** Whether this side reads its remote static from a pre-message (KK-style),
     * rather than over the wire. */
    fun needsRemoteStaticPremessage(initiator: Boolean): Boolean =
        NoiseToken.S in (if (initiator) preResponder else preInitiator)

    /**
     * The `psk` modification: position 0 puts a [NoiseToken.PSK] at the start of
     * the first message; position k > 0 appends it to the end of message k
     * (counting from 1). The name gains a `psk{k}` suffix per position, joined by `+`.
     */
    fun withPsks(positions: List<Int>): NoisePattern {
        // Copies each list so the source pattern, such as a shared companion value, is never
        // changed.
        val msgs = messages.map { it.toMutableList() }.toMutableList()
        for (k in positions) {
            // Positions 0 and 1 both edit the first message, at its start and end. A k past the
            // message count throws.
            if (k == 0) msgs[0].add(0, NoiseToken.PSK) else msgs[k - 1].add(NoiseToken.PSK)
        }
        // For example, XX with positions [0, 2] becomes "XXpsk0+psk2".
        val suffix = positions.joinToString("+") { "psk$it" }
        return copy(name = "$name$suffix", messages = msgs)
    }

    companion object {
        /** NN: `-> e` / `<- e, ee`. No statics, no PSK. */
        val NN = NoisePattern(
            name = "NN",
            preInitiator = emptyList(),
            preResponder = emptyList(),
            messages = listOf(
                listOf(NoiseToken.E),
                listOf(NoiseToken.E, NoiseToken.EE),
            ),
        )

        /** XX: `-> e` / `<- e, ee, s, es` / `-> s, se`. */
        val XX = NoisePattern(
            name = "XX",
            preInitiator = emptyList(),
            preResponder = emptyList(),
            messages = listOf(
                listOf(NoiseToken.E),
                listOf(NoiseToken.E, NoiseToken.EE, NoiseToken.S, NoiseToken.ES),
                listOf(NoiseToken.S, NoiseToken.SE),
            ),
        )

        /**
         * KK: each side knows the other's static before the handshake, so two
         * message patterns suffice — `-> e, es, ss` / `<- e, ee, se`.
         */
        val KK = NoisePattern(
            name = "KK",
            preInitiator = listOf(NoiseToken.S),
            preResponder = listOf(NoiseToken.S),
            messages = listOf(
                listOf(NoiseToken.E, NoiseToken.ES, NoiseToken.SS),
                listOf(NoiseToken.E, NoiseToken.EE, NoiseToken.SE),
            ),
        )

        /** XX plus `psk0`. */
        val XXPSK0 = XX.withPsks(listOf(0))
    }
}
