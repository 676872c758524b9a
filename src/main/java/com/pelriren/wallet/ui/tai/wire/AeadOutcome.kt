package com.pelriren.wallet.ui.tai.wire

/**
 * The wallet AEAD's outcome — provider absence is an explicit value, never an
 * exception and never a silent cipher substitution.
 */
internal sealed interface AeadOutcome {
    /** Ciphertext for seal, plaintext for open. */
    class Ok(val bytes: ByteArray) : AeadOutcome

    /** The Poly1305 tag did not authenticate. */
    data object AuthenticationFailed : AeadOutcome

    /** Too short to hold a tag. */
    data object Malformed : AeadOutcome

    /**
     * Neither ChaCha20-Poly1305 spelling is usable from the active provider;
     * [sentence] is the user-visible refusal.
     */
    data class Unavailable(val sentence: String) : AeadOutcome
}
