package com.pelriren.wallet.ui.tai.wire

import java.security.SecureRandom

/**
 * The [SessionHandshakeFactory] that mints [NoisePattern.KK] handshakes whose Noise
 * static is fetched from the [StaticKeyVault] for each handshake.
 *
 * Every handshake borrows the static only while it builds the handshake, then
 * wipes its copy.
 *
 * [fixedEphemeral] left null means a fresh random ephemeral per handshake; a fixed
 * one makes the KK handshake reproducible byte for byte.
 */
class KkSessionHandshakeFactory(
    /** The custody seam holding the identity static. */
    private val vault: StaticKeyVault,
    /** The paired peer's static public key (32 bytes), asserted as the remote static. */
    peerStatic: ByteArray,
    /** The entropy source handed to each handshake. */
    private val random: SecureRandom = SecureRandom(),
    /** Optional pinned ephemeral; null in production. */
    private val fixedEphemeral: ByteArray? = null,
) : SessionHandshakeFactory {
    /** The paired peer's static public key, copied and held for the handshakes' asserted RS. */
    private val peerStatic: ByteArray = peerStatic.copyOf()

    /**
     * The copy is what gets checked and kept, so later changes to the caller's array cannot alter
     * the asserted remote static.
     */
    init {
        require(this.peerStatic.size == 32) { "the peer's static public key is 32 bytes" }
        require(fixedEphemeral == null || fixedEphemeral.size == 32) { "a fixed ephemeral is 32 bytes" }
    }

    override suspend fun initiator(): SessionHandshake =
        mint(initiator = true)

    override suspend fun responder(): SessionHandshake =
        mint(initiator = false)

    /**
     * Fetch the static from custody, build the KK handshake around it, and wipe the
     * transient copy. Surfaces either custody's or Noise's refusal as [SessionError].
     */
    private suspend fun mint(initiator: Boolean): SessionHandshake {
        // A custody refusal is rethrown as SessionError.Custody before any Noise work starts, so
        // there is no secret to wipe on that path.
        val secret = when (val out = vault.staticSecret()) {
            is CustodyOutcome.Ok -> out.value
            is CustodyOutcome.Refused -> throw SessionError.Custody(out.sentence, out.cause)
        }
        // The try opens only once the secret is held, so the finally zeroes it whether create
        // succeeds, refuses or throws.
        try {
            return when (
                val made = NoiseHandshake.create(
                    NoisePattern.KK,
                    initiator,
                    Noise.PROLOGUE,
                    secret,
                    peerStatic,
                    emptyList(),
                    fixedEphemeral,
                    random,
                )
            ) {
                is NoiseResult.Ok -> KkSessionHandshake(made.value)
                is NoiseResult.Refused -> throw made.error.asSessionError()
            }
        } finally {
            // This zeroes the vault-returned array in place, so anything still referencing it
            // afterwards sees only zeros.
            for (i in secret.indices) secret[i] = 0
        }
    }
}
