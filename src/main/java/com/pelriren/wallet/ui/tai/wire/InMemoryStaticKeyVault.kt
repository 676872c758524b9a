/*
 * Every operation checks refuseWith first, so a refusal never creates, reads or changes the
 * secret; otherwise the secret field is the only state, drawn lazily and zeroed in place before it
 * is replaced or dropped.
 */
package com.pelriren.wallet.ui.tai.wire

import java.security.SecureRandom

/**
 * An in-memory [StaticKeyVault]. The secret is drawn on first use and only its public key is exposed
 * through [StaticKeyFacts]; [rotate] zeroes and redraws it, [forget] zeroes and drops it.
 *
 * [refuseWith], when set, makes every method return [CustodyOutcome.Refused]. [hardware] and [random]
 * are injectable; the defaults are a TEE without a StrongBox refusal and `SecureRandom`.
 */
class InMemoryStaticKeyVault(
    private val hardware: KeyHardware = KeyHardware.Tee(strongBoxRefusal = null),
    private val random: SecureRandom = SecureRandom(),
    var refuseWith: String? = null,
) : StaticKeyVault {
    private var secret: ByteArray? = null

    /**
     * Stores the newly drawn secret and derives its public key; the facts always carry the
     * injected hardware unchanged.
     */
    private fun mint(): StaticKeyFacts {
        val s = X25519.freshSecret(random)
        secret = s
        return StaticKeyFacts(X25519.publicKey(s), hardware)
    }

    override suspend fun facts(): CustodyOutcome<StaticKeyFacts> {
        refuseWith?.let { return CustodyOutcome.Refused(it) }
        val s = secret
        // On a fresh vault facts draws the secret itself, so the first call already fixes the
        // public key that later calls report.
        return if (s == null) CustodyOutcome.Ok(mint())
        else CustodyOutcome.Ok(StaticKeyFacts(X25519.publicKey(s), hardware))
    }

    override suspend fun staticSecret(): CustodyOutcome<ByteArray> {
        refuseWith?.let { return CustodyOutcome.Refused(it) }
        // After mint the field is set, which is what makes the non-null assertion below hold.
        if (secret == null) mint()
        return CustodyOutcome.Ok(secret!!.copyOf()) // a copy, so callers cannot touch the held secret
    }

    override suspend fun rotate(): CustodyOutcome<StaticKeyFacts> {
        refuseWith?.let { return CustodyOutcome.Refused(it) }
        secret?.fill(0) // zero the old secret before drawing a new one
        return CustodyOutcome.Ok(mint())
    }

    override suspend fun forget(): CustodyOutcome<Unit> {
        refuseWith?.let { return CustodyOutcome.Refused(it) }
        secret?.fill(0)
        secret = null // the next use draws a fresh secret
        return CustodyOutcome.Ok(Unit)
    }
}
